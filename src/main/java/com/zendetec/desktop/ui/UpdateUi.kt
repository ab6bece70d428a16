/*
 * Builds the software-update dialog and a one-line update status string from EmulatorController
 * state. On every recomposition the dialog reads pendingUpdate, updateState and updateProgress, so
 * the controller drives what is shown and the dialog only turns button presses back into
 * controller calls. The body shows one of three cases: download progress, an error text, or a
 * platform-specific hint. While a download runs, the dialog cannot be dismissed and the confirm
 * button is hidden.
 */
package com.zendetec.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zendetec.desktop.AppUpdater
import com.zendetec.desktop.EmulatorController
import com.zendetec.desktop.EditionConfig
import com.zendetec.desktop.resources.stringResource
import kotlin.math.roundToInt

@Composable
fun UpdateDialog(controller: EmulatorController) {
    // With no pending release the function returns before composing anything, so no dialog
    // appears.
    val release = controller.pendingUpdate ?: return
    val updateState = controller.updateState
    val isDownloading = updateState == EmulatorController.UpdateState.DOWNLOADING
    val hasFailed = updateState == EmulatorController.UpdateState.FAILED

    // The dialog cannot be dismissed while a download is running
    val dismissIfNotDownloading = {
        if (!isDownloading) controller.dismissUpdate()
        Unit
    }

    AlertDialog(
        onDismissRequest = dismissIfNotDownloading,
        icon = {
            Icon(Icons.Default.Refresh, contentDescription = null,
                modifier = Modifier.size(36.dp), tint = MaterialTheme.colorScheme.primary)
        },
        title = { Text(stringResource(732)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // When AppUpdater.appVersion is null, the current version is shown as "?".
                Text(
                    stringResource(733, EditionConfig.editionName, release.version, AppUpdater.appVersion ?: "?")
                )

                // Both flags come from the single updateState value, so at most one is true; any
                // other state falls through to the else branch.
                when {
                    isDownloading -> {
                        // The lambda form reads updateProgress at draw time, and the value is
                        // treated as a 0 to 1 fraction.
                        LinearProgressIndicator(
                            progress = { controller.updateProgress },
                            modifier = Modifier.fillMaxWidth()
                        )
                        // The fraction is shown as a whole percentage: for example, 0.426 times
                        // 100 gives 42.6, which rounds to 43.
                        Text(
                            stringResource(736, (controller.updateProgress * 100).roundToInt()),
                            style = MaterialTheme.typography.bodySmall,
                            color = AppTheme.colors.muted
                        )
                    }
                    hasFailed -> {
                        Text(
                            stringResource(737),
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                    else -> {
                        // Each platform has its own string id, and each is formatted with the
                        // edition name.
                        Text(
                            stringResource(
                                when (AppUpdater.platform) {
                                    AppUpdater.Platform.WINDOWS -> 739
                                    AppUpdater.Platform.MAC     -> 740
                                    AppUpdater.Platform.LINUX   -> 741
                                },
                                EditionConfig.editionName
                            ),
                            style = MaterialTheme.typography.bodySmall,
                            color = AppTheme.colors.muted
                        )
                    }
                }
            }
        },
        confirmButton = {
            if (!isDownloading) {
                // The same installUpdate call serves the first attempt and the attempt after a
                // failure; only the label differs.
                TextButton(onClick = controller::installUpdate) {
                    Text(stringResource(if (hasFailed) 573 else 734), fontWeight = FontWeight.Bold)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = if (isDownloading) controller::cancelUpdate else controller::dismissUpdate) {
                // During a download this button calls cancelUpdate; otherwise it calls
                // dismissUpdate.
                Text(stringResource(if (isDownloading) 23 else 735))
            }
        }
    )
}

/**
 * The else branch covers every state not listed, including DOWNLOADING and FAILED, and formats the
 * pending version, which is empty when there is none.
 */
@Composable
fun updateStatusText(controller: EmulatorController): String = when (controller.updateState) {
    EmulatorController.UpdateState.IDLE        -> stringResource(743)
    EmulatorController.UpdateState.CHECKING    -> stringResource(744)
    EmulatorController.UpdateState.UP_TO_DATE  -> stringResource(745)
    EmulatorController.UpdateState.OFFLINE     -> stringResource(747)
    else                                       -> stringResource(746, controller.pendingUpdate?.version ?: "")
}
