/*
 * Composables for Google Drive sync, each reading the selected console's Drive object through its
 * state flow and calling back into EmulatorController. DriveUi places the deletion question and
 * the library's Drive panel, DriveStatusUi shows the running task, and StartupPromptUi asks about
 * a newer backup. Panel-local flags (open, confirmRestore, pendingDelete) decide which part or
 * dialog shows, and each task button passes a callback that turns a returned message, or a fixed
 * fallback text, into the controller's status message.
 */
package com.zendetec.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zendetec.desktop.EmulatorController
import com.zendetec.desktop.MainTab
import com.zendetec.desktop.resources.LocalStringResources
import com.zendetec.desktop.resources.stringResource
import com.zendetec.desktop.statusMessageId
import com.zendetec.drive2.DriveActivity
import com.zendetec.drive2.DriveRom

/**
 * The Drive overlays: the "remove from Drive too?" question while the controller holds games
 * pending deletion, and on the library view the Drive panel of the current console.
 */
@Composable
fun DriveUi(emulatorController: EmulatorController) {
    // The dialog exists exactly while pendingDeletion is non-null, so clearing it from dismiss or
    // Cancel is what closes it. Both remove buttons pass the same selection and differ only in the
    // flag: true from the confirm button, false from the local-only one.
    emulatorController.pendingDeletion?.let { selection ->
        AlertDialog(
            onDismissRequest = { emulatorController.pendingDeletion = null },
            title = DriveUiComposables.removeFromDriveTitle,
            confirmButton = {
                TextButton(onClick = { emulatorController.removeGames(selection, true) }, content = DriveUiComposables.removeEverywhereLabel)
            },
            dismissButton = {
                Row {
                    TextButton(onClick = { emulatorController.pendingDeletion = null }, content = DriveUiComposables.cancelLabel)
                    TextButton(onClick = { emulatorController.removeGames(selection, false) }, content = DriveUiComposables.removeLocalLabel)
                }
            },
        )
    }
    // The panel shows only on the library view while no game session is running.
    if (emulatorController.session == null && emulatorController.screen == MainTab.LIBRARY) {
        DrivePanel(emulatorController)
    }
}

/**
 * Drive is a Pro feature: the panel's button shows for a Pro console or one already linked. Open,
 * the panel shows the account, the backup state and the games on Drive, with back up (upload),
 * restore (download), delete, connect and disconnect.
 */
@Composable
private fun DrivePanel(controller: EmulatorController) {
    // Read on each composition, so switching console moves the panel to that console's Drive
    // object and its state.
    val drive = controller.selectedDrive
    val state by drive.state.collectAsState()
    var open by remember { mutableStateOf(false) }
    var confirmRestore by remember { mutableStateOf(false) }
    var pendingDelete by remember { mutableStateOf<DriveRom?>(null) }
    val strings = LocalStringResources.current
    val account = state.account
    // The early return sits after the remember calls, so open, confirmRestore and pendingDelete
    // keep their values through compositions in which the panel draws nothing.
    if (!controller.isPro && account == null) return
    // A full-window Box lets both the closed button and the open panel align to the bottom-start
    // corner.
    Box(Modifier.fillMaxSize()) {
        if (!open) {
            TextButton(
                onClick = { open = true },
                modifier = Modifier.align(Alignment.BottomStart).padding(16.dp)
                    .background(AppTheme.colors.surface, RoundedCornerShape(18.dp)),
            ) {
                Text(stringResource(29), color = AppTheme.colors.accent)
            }
            // Closed: only the button is drawn, and the Box ends here.
            return@Box
        }
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = AppTheme.colors.surface,
            shadowElevation = 8.dp,
            modifier = Modifier.align(Alignment.BottomStart).padding(16.dp).width(380.dp).heightIn(max = 560.dp),
        ) {
            // The Column scrolls because the Surface caps its height at 560 dp while the list of
            // games on Drive can be longer.
            Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(29),
                        Modifier.weight(1f),
                        color = AppTheme.colors.ink,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    TextButton(onClick = { open = false }) { Text(stringResource(22)) }
                }
                // No account: an explanation, then a progress row with a cancel button while
                // connecting, or a sign-in button otherwise; return@Column skips all account
                // details below.
                if (account == null) {
                    Text(stringResource(484), color = AppTheme.colors.muted, style = MaterialTheme.typography.bodyMedium)
                    if (state.busy == DriveActivity.CONNECTING) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(10.dp))
                            Text(stringResource(585), Modifier.weight(1f), color = AppTheme.colors.ink)
                            TextButton(onClick = drive::cancelConnect) { Text(stringResource(23)) }
                        }
                    } else {
                        // The callback gets a message or null, and null becomes string 118. The
                        // texts come from strings captured during composition, because the
                        // callback runs outside composition, where stringResource cannot be
                        // called.
                        Button(onClick = { drive.signIn { controller.statusMessage = it ?: strings.getString(118) } }) {
                            Text(stringResource(123))
                        }
                    }
                    return@Column
                }
                // The account is the format argument of string 124.
                Text(stringResource(124, account), color = AppTheme.colors.ink)
                // When the state flags needsReconnect, the same sign-in call as above is offered
                // again beside string 126.
                if (state.needsReconnect) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(126), Modifier.weight(1f), color = AppTheme.colors.danger)
                        TextButton(onClick = { drive.signIn { controller.statusMessage = it ?: strings.getString(118) } }) {
                            Text(stringResource(127))
                        }
                    }
                }
                // Copied to a local so the null check also covers the formatRelative call.
                val lastSync = state.lastSyncAt
                Text(
                    if (lastSync != null) stringResource(131, RelativeTimeFormatter.formatRelative(lastSync, strings.locale)) else stringResource(132),
                    color = AppTheme.colors.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (state.newerOnDrive) {
                    Text(stringResource(134), color = AppTheme.colors.accent, style = MaterialTheme.typography.bodyMedium)
                }
                // lastError is shown as the format argument of string 135.
                state.lastError?.let {
                    Text(stringResource(135, it), color = AppTheme.colors.danger, style = MaterialTheme.typography.bodySmall)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Back up, restore and per-game delete are enabled only while busy is null, so
                    // none of them starts while another Drive task runs; a null result from backup
                    // falls back to string 119.
                    Button(
                        onClick = { drive.backup { controller.statusMessage = it ?: strings.getString(119) } },
                        enabled = state.busy == null,
                    ) { Text(stringResource(136)) }
                    // Restore does not start here; it raises confirmRestore, and the dialog below
                    // calls restoreFromDrive.
                    OutlinedButton(onClick = { confirmRestore = true }, enabled = state.busy == null) {
                        Text(stringResource(24))
                    }
                }
                HorizontalDivider(color = AppTheme.colors.muted)
                Text(stringResource(507), color = AppTheme.colors.ink, fontWeight = FontWeight.SemiBold)
                // An empty list shows string 508 in place of rows.
                if (state.driveRoms.isEmpty()) {
                    Text(stringResource(508), color = AppTheme.colors.muted, style = MaterialTheme.typography.bodySmall)
                }
                state.driveRoms.forEach { rom ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(rom.name, Modifier.weight(1f), color = AppTheme.colors.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Delete only records the game; the pendingDelete dialog below asks before
                        // anything is removed.
                        TextButton(onClick = { pendingDelete = rom }, enabled = state.busy == null) {
                            Text(stringResource(518), color = AppTheme.colors.danger)
                        }
                    }
                }
                HorizontalDivider(color = AppTheme.colors.muted)
                // Disconnect runs at once, without a confirmation dialog.
                TextButton(onClick = drive::disconnect) { Text(stringResource(125), color = AppTheme.colors.danger) }
            }
        }
    }
    // The dialogs are drawn outside the Box; confirming clears confirmRestore before calling
    // restoreFromDrive, so the dialog is gone on the next composition.
    if (confirmRestore) {
        AlertDialog(
            onDismissRequest = { confirmRestore = false },
            title = { Text(stringResource(137)) },
            text = { Text(stringResource(138)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmRestore = false
                    controller.restoreFromDrive()
                }) { Text(stringResource(24)) }
            },
            dismissButton = { TextButton(onClick = { confirmRestore = false }) { Text(stringResource(23)) } },
        )
    }
    // Confirming clears pendingDelete first, then deletes by name as a one-element list; a null
    // result from deleteRoms falls back to string 533.
    pendingDelete?.let { rom ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text(rom.name) },
            text = { Text(stringResource(528)) },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete = null
                    drive.deleteRoms(listOf(rom.name)) { controller.statusMessage = it ?: strings.getString(533) }
                }) { Text(stringResource(25), color = AppTheme.colors.danger) }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text(stringResource(23)) } },
        )
    }
}

/**
 * One line at the top of the window: the Drive task running on the current console (results and
 * errors are the status message Main.kt shows).
 */
@Composable
fun DriveStatusUi(emulatorController: EmulatorController) {
    // The same console-selected Drive state the panel reads; busy holds the activity that is
    // running.
    val state by emulatorController.selectedDrive.state.collectAsState()
    // Idle (busy null) draws nothing; otherwise statusMessageId turns the running activity into a
    // string id.
    val busy = state.busy ?: return
    Box(Modifier.fillMaxSize()) {
        Row(
            Modifier.align(Alignment.TopCenter).padding(top = 12.dp)
                .background(MaterialTheme.colorScheme.inverseSurface, RoundedCornerShape(18.dp))
                .padding(horizontal = 18.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(Modifier.size(16.dp), color = MaterialTheme.colorScheme.inverseOnSurface, strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
            Text(
                stringResource(statusMessageId(busy)),
                color = MaterialTheme.colorScheme.inverseOnSurface,
            )
        }
    }
}

/**
 * Asks whether to restore the newer backup Drive holds: restore it, ask later, or keep this
 * computer's copy (which then goes to Drive). Shown while the Drive state wants the question.
 */
@Composable
fun StartupPromptUi(emulatorController: EmulatorController) {
    val drive = emulatorController.selectedDrive
    val state by drive.state.collectAsState()
    val remote = state.remote
    // Shown only when the state asks for the prompt and a remote version is known; the null check
    // lets remote be used below without further checks.
    if (!state.shouldPromptUpdate() || remote == null) return
    val locale = LocalStringResources.current.locale
    // Remembered locally and stored only through answer, which every button and the dismiss path
    // call.
    var dontAsk by remember { mutableStateOf(false) }
    // "Don't ask again" turns the question off whichever answer is picked.
    val answer: (() -> Unit) -> Unit = { action ->
        if (dontAsk) drive.setRestorePrompt(false)
        action()
    }
    // Clicking outside the dialog counts as Later.
    AlertDialog(
        onDismissRequest = { answer(drive::dismissCurrentVersion) },
        title = DriveUiComposables.restorePromptTitle,
        text = {
            Column {
                Text(stringResource(389))
                Spacer(Modifier.height(12.dp))
                Text(stringResource(387), fontWeight = FontWeight.SemiBold)
                // This computer's last sync, or string 132 when there is none.
                Text(state.lastSyncAt?.let { RelativeTimeFormatter.formatRelative(it, locale) } ?: stringResource(132))
                Spacer(Modifier.height(8.dp))
                Text(stringResource(388), fontWeight = FontWeight.SemiBold)
                // Remote time and device name joined with a middle dot; listOfNotNull drops a
                // missing device name, so then only the time shows, with no dot.
                Text(listOfNotNull(RelativeTimeFormatter.formatRelative(remote.modifiedTime, locale), remote.writerDeviceName).joinToString(" · "))
                // The whole row toggles the box, not just the Checkbox itself.
                Row(Modifier.clickable { dontAsk = !dontAsk }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = dontAsk, onCheckedChange = { dontAsk = it })
                    Text(stringResource(489))
                }
            }
        },
        confirmButton = {
            // The restored version is also marked as answered, so the question does not come back
            // for it.
            TextButton(onClick = { answer { emulatorController.restoreFromDrive(); drive.dismissCurrentVersion() } }, content = DriveUiComposables.restoreLabel)
        },
        dismissButton = {
            Row {
                // Later only marks this remote version as answered; neither this button nor
                // keep-local restores anything.
                TextButton(onClick = { answer(drive::dismissCurrentVersion) }, content = DriveUiComposables.laterLabel)
                TextButton(onClick = { answer(drive::retryUpload) }, content = DriveUiComposables.keepLocalLabel)
            }
        },
    )
}
