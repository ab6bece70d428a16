/*
 * Builds the settings screen in Compose, which switches between a list of categories and the page
 * of the one opened. Each page is made of cards, and each card is made of the shared row
 * composables at the end of the file. Every control reads its current value from
 * controller.settings while composing. It writes the change back through replaceSettings, most
 * often through the helpers that copy a single nested options group, or through a dedicated
 * controller call for language, BIOS, backups, keys and updates. Which rows appear depends on the
 * console type, whether a BIOS is present, Pro status and the drive account state.
 */
package com.zendetec.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zendetec.desktop.AdvancedOptions
import com.zendetec.desktop.AppUpdater
import com.zendetec.desktop.ConsoleType
import com.zendetec.desktop.EmulatorController
import com.zendetec.desktop.GeneralOptions
import com.zendetec.desktop.SpeedMode
import com.zendetec.desktop.ThemeMode
import com.zendetec.desktop.VideoFilter
import com.zendetec.desktop.VideoOptions
import com.zendetec.desktop.resources.LocalStringResources
import com.zendetec.desktop.resources.stringResource
import com.zendetec.drive2.DriveActivity
import java.util.Locale
import kotlin.math.roundToInt

/** Languages with a strings file; "" follows the system language. */
private val languages = listOf("", "en", "pt", "es", "fr", "de")

/**
 * The settings: the list of [SettingsCategory] entries, then the options of the one opened. Every
 * change goes through the controller, which saves it and applies it to a running game at once.
 */
@Composable
fun SettingsScreen(emulatorController: EmulatorController, onBack: () -> Unit, onShowKeys: () -> Unit) {
    // rememberSaveable keeps the opened category across saved-state restoration, and null means
    // the category list is shown.
    var category by rememberSaveable { mutableStateOf<SettingsCategory?>(null) }
    // A delegated var cannot be smart cast, so it is copied into a val. That lets the title lookup
    // and the exhaustive when below work on a single stable value.
    val open = category
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Caps the content at 760 dp. The outer column centres it, so wide windows get side
        // margins instead of stretched rows.
        Column(Modifier.widthIn(max = 760.dp).fillMaxWidth()) {
            // Back leaves an opened category for the list, and the list for the library.
            TextButton(onClick = { if (open == null) onBack() else category = null }) { Text(stringResource(22)) }
            Spacer(Modifier.height(24.dp))
            // With no category open, the heading falls back to string id 28.
            Text(stringResource(open?.title ?: 28), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(20.dp))
            when (open) {
                null -> SettingsCard {
                    // Only the visible categories are listed, although the when below still
                    // handles every category.
                    for (item in SettingsCategory.visible) {
                        SettingRow(stringResource(item.title), stringResource(item.subtitle), { category = item })
                    }
                }
                SettingsCategory.DRIVE -> DriveSettings(emulatorController)
                SettingsCategory.GENERAL -> GeneralSettings(emulatorController)
                SettingsCategory.PERSONALIZATION -> SettingsCard {
                    // The selected theme is read from the settings on each composition, so the
                    // row's label follows the saved value.
                    ChoiceRow(74, 75, ThemeMode.entries, emulatorController.settings.appTheme, { stringResource(it.label) }) { mode ->
                        emulatorController.replaceSettings { it.copy(appTheme = mode) }
                    }
                }
                SettingsCategory.VIDEO -> VideoSettings(emulatorController)
                SettingsCategory.CONTROLS -> ControlSettings(emulatorController, onShowKeys)
                SettingsCategory.AUDIO -> SettingsCard {
                    val settings = emulatorController.settings
                    SwitchRow(71, 72, settings.audioEnabled) { on -> emulatorController.replaceSettings { it.copy(audioEnabled = on) } }
                    // The volume slider is greyed out while audio is off. A level of 0.75 is shown
                    // as "75 %".
                    SliderRow(73, settings.volume, 0f..1f, settings.audioEnabled) { level ->
                        emulatorController.replaceSettings { it.copy(volume = level) }
                    }
                }
                SettingsCategory.SAVES -> SaveSettings(emulatorController)
                SettingsCategory.ADVANCED -> AdvancedSettings(emulatorController)
                SettingsCategory.ABOUT -> AboutSettings(emulatorController)
            }
        }
    }
}

/**
 * The change lambda receives the general group of the settings that replaceSettings passes in. The
 * new group is copied back into those settings, so the other groups are left as they are.
 */
private fun updateGeneral(controller: EmulatorController, change: (GeneralOptions) -> GeneralOptions) =
    controller.replaceSettings { it.copy(general = change(it.general)) }

/**
 * Same pattern as updateGeneral, for the video group.
 */
private fun updateVideo(controller: EmulatorController, change: (VideoOptions) -> VideoOptions) =
    controller.replaceSettings { it.copy(video = change(it.video)) }

/**
 * Same pattern as updateGeneral, for the advanced group.
 */
private fun updateAdvanced(controller: EmulatorController, change: (AdvancedOptions) -> AdvancedOptions) =
    controller.replaceSettings { it.copy(advanced = change(it.advanced)) }

@Composable
private fun GeneralSettings(controller: EmulatorController) {
    // The general group is read once per composition, and every row below shows values from it.
    val general = controller.settings.general
    SettingsCard {
        // A null language becomes "", which matches the first entry, the system option. For
        // example, "de" gives Locale("de"), whose own-language name is "Deutsch". Lowercase names
        // such as "français" become "Français" through titlecase. A choice goes to changeLanguage
        // rather than to replaceSettings.
        ChoiceRow(474, null, languages, controller.settings.language.orEmpty(), { code ->
            // Each language is named in itself, so it can be found whatever language is shown.
            if (code.isEmpty()) stringResource(475)
            else Locale.forLanguageTag(code).let { it.getDisplayLanguage(it).replaceFirstChar { c -> c.titlecase(it) } }
        }, controller::changeLanguage)
        // Each speed mode is labelled by its own string id.
        ChoiceRow(85, 86, SpeedMode.entries, general.fastForwardSpeed, { stringResource(it.label) }) { mode ->
            updateGeneral(controller) { it.copy(fastForwardSpeed = mode) }
        }
        // The hold setting is offered as a two-item Boolean list: false is labelled with id 89 and
        // true with id 90.
        ChoiceRow(87, 88, listOf(false, true), general.fastForwardHold, { stringResource(if (it) 90 else 89) }) { hold ->
            updateGeneral(controller) { it.copy(fastForwardHold = hold) }
        }
        // The full-screen flag is stored in the general group like the fast-forward options.
        SwitchRow(91, 549, general.fullScreen) { on -> updateGeneral(controller) { it.copy(fullScreen = on) } }
    }
}

@Composable
private fun VideoSettings(controller: EmulatorController) {
    // A single snapshot of the video group feeds every row, including the integer-scaling switch,
    // whose state depends on stretchToFit.
    val video = controller.settings.video
    SettingsCard {
        ChoiceRow(477, null, VideoFilter.entries, video.filter, { stringResource(it.label) }) { filter ->
            updateVideo(controller) { it.copy(filter = filter) }
        }
        // Turning stretch on disables the next switch and changes its subtitle from id 54 to id
        // 53, though the integerScaling value itself is kept.
        SwitchRow(50, 51, video.stretchToFit) { on -> updateVideo(controller) { it.copy(stretchToFit = on) } }
        // Whole-number scaling has no meaning while the picture is stretched to the window.
        SwitchRow(52, if (video.stretchToFit) 53 else 54, video.integerScaling, !video.stretchToFit) { on ->
            updateVideo(controller) { it.copy(integerScaling = on) }
        }
        // The screen size runs from 0.5 to 1, so the slider shows 50 % to 100 %.
        SliderRow(55, video.screenSize, 0.5f..1f) { size -> updateVideo(controller) { it.copy(screenSize = size) } }
        // Colours and the NTSC filter are options of one console's core.
        if (controller.console == ConsoleType.GBC) {
            // Shown only while the controller's console is GBC.
            SwitchRow(603, 604, video.gbcColors) { on -> updateVideo(controller) { it.copy(gbcColors = on) } }
        }
        // Shown only while the controller's console is NES.
        if (controller.console == ConsoleType.NES) {
            SwitchRow(622, 623, video.ntscFilter) { on -> updateVideo(controller) { it.copy(ntscFilter = on) } }
        }
    }
}

@Composable
private fun ControlSettings(controller: EmulatorController, onShowKeys: () -> Unit) {
    SettingsCard {
        // Clicking this row hands control to the caller through onShowKeys instead of changing a
        // setting.
        SettingRow(stringResource(59), stringResource(61), onShowKeys)
        // The gamepad line appears only when gamepad input is enabled. With no gamepad name it
        // shows string 379 in the muted colour.
        if (controller.isGamepadEnabled) {
            val name = controller.gamepadName
            Text(
                if (name != null) stringResource(60, name) else stringResource(379),
                Modifier.padding(18.dp, 0.dp, 18.dp, 12.dp),
                color = if (name != null) AppTheme.colors.accent else AppTheme.colors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    // The reset button sits outside the card, below it, and acts immediately without a
    // confirmation.
    OutlinedButton(onClick = controller::resetKeys) { Text(stringResource(385)) }
}

@Composable
private fun SaveSettings(controller: EmulatorController) {
    val general = controller.settings.general
    SettingsCard {
        // Auto save and load is offered for every console, including Java games.
        SwitchRow(81, 82, general.autoSaveLoad) { on -> updateGeneral(controller) { it.copy(autoSaveLoad = on) } }
        // Java games take neither cheats nor patches.
        if (controller.console != ConsoleType.JAR) {
            // Shown for every console except JAR, as is the patching switch below.
            SwitchRow(79, 80, general.cheatsEnabled) { on -> updateGeneral(controller) { it.copy(cheatsEnabled = on) } }
            SwitchRow(95, 96, general.romPatching) { on -> updateGeneral(controller) { it.copy(romPatching = on) } }
        }
    }
}

@Composable
private fun AdvancedSettings(controller: EmulatorController) {
    val advanced = controller.settings.advanced
    // This frame owner is passed to every file picker and save dialog on this page.
    val frame = LocalFileDialogOwner.current
    // The dialog flags use plain remember, so they reset whenever this page leaves composition.
    var confirmReset by remember { mutableStateOf(false) }
    var exporting by remember { mutableStateOf(false) }
    // NES and Java games run without a BIOS; the Game Boy's boot ROM has its own texts.
    if (controller.console.requiresBios()) {
        // Every BIOS text id below has a GBC variant and a default variant, chosen by this flag.
        val gbc = controller.console == ConsoleType.GBC
        val hasBios = controller.hasBios
        SettingsCard {
            val title = stringResource(if (gbc) 607 else 144)
            // The subtitle is one of four ids. With a BIOS it is 608 (GBC) or 145, and without one
            // it is 609 (GBC) or 146.
            SettingRow(title, stringResource(if (hasBios) (if (gbc) 608 else 145) else (if (gbc) 609 else 146))) {
                // pickFile returns a list, and only its first file is imported. Cancelling gives
                // an empty list, so nothing is imported.
                TextButton(onClick = { pickFile(frame, title).firstOrNull()?.let(controller::importBios) }) {
                    Text(stringResource(if (hasBios) 27 else 26))
                }
                if (hasBios) {
                    // Removal is offered only once a BIOS exists.
                    TextButton(onClick = controller::removeBios) { Text(stringResource(25), color = AppTheme.colors.danger) }
                }
            }
            // The use switch is enabled only when a BIOS exists. Without a BIOS, its subtitle
            // explains why, using 612 or 149.
            SwitchRow(if (gbc) 610 else 147, if (!hasBios) (if (gbc) 612 else 149) else if (gbc) 611 else 148, advanced.useBios, hasBios) { on ->
                updateAdvanced(controller) { it.copy(useBios = on) }
            }
            // Booting through the BIOS needs both a BIOS and useBios to be on. Turning useBios off
            // greys this switch out but keeps its value.
            SwitchRow(if (gbc) 613 else 150, if (gbc) 614 else 151, advanced.bootBios, hasBios && advanced.useBios) { on ->
                updateAdvanced(controller) { it.copy(bootBios = on) }
            }
        }
    }
    // The speed-hack card exists only for GBA games.
    if (controller.console == ConsoleType.GBA) {
        SettingsCard {
            SwitchRow(153, 154, advanced.speedHack) { on -> updateAdvanced(controller) { it.copy(speedHack = on) } }
        }
    }
    Text(stringResource(155), color = AppTheme.colors.muted, style = MaterialTheme.typography.bodySmall)
    Spacer(Modifier.height(16.dp))
    SettingsCard {
        SettingRow(stringResource(106), stringResource(107))
        Row(Modifier.padding(18.dp, 0.dp, 18.dp, 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Export does not save straight away. It opens a dialog that asks whether ROMs are
            // included.
            OutlinedButton(onClick = { exporting = true }) { Text(stringResource(108)) }
            val title = stringResource(106)
            // The import picker is limited to zip files, and only the first file picked is used.
            OutlinedButton(onClick = {
                pickFile(frame, title, listOf("zip")).firstOrNull()?.let(controller::importBackup)
            }) { Text(stringResource(24)) }
        }
    }
    if (exporting) {
        // This state lives inside the if, so it leaves composition when the dialog closes. Each
        // new export therefore starts with ROMs included.
        var includeRoms by remember { mutableStateOf(true) }
        val title = stringResource(111)
        // Confirming closes the dialog before the save dialog opens. If no target is chosen,
        // saveFile yields null and nothing is exported.
        AlertDialog(
            onDismissRequest = { exporting = false },
            title = { Text(title) },
            text = { SwitchRow(112, 113, includeRoms) { includeRoms = it } },
            confirmButton = {
                TextButton(onClick = {
                    exporting = false
                    saveFile(frame, title, controller.console.drive.backupName, "zip")
                        ?.let { controller.exportBackup(it, includeRoms) }
                }) { Text(stringResource(108)) }
            },
            dismissButton = { TextButton(onClick = { exporting = false }) { Text(stringResource(23)) } },
        )
    }
    // The reset goes through ConfirmDialog, which clears confirmReset before calling
    // resetAdvanced.
    OutlinedButton(onClick = { confirmReset = true }) { Text(stringResource(157)) }
    if (confirmReset) {
        ConfirmDialog(156, 158, { confirmReset = false }) { controller.resetAdvanced() }
    }
}

@Composable
private fun AboutSettings(controller: EmulatorController) {
    // Help entries come in title/body id pairs; a blank title (a console's empty variant) hides one.
    val items = List(10) { CardLayout(it * 2, it * 2 + 1) }
    // -1 means no entry is open. Any other value is an index into items, not a string id.
    var open by rememberSaveable { mutableStateOf(-1) }
    SettingsCard {
        Column(Modifier.padding(18.dp, 4.dp)) {
            // The entries map to string ids in pairs: index 0 uses ids 0 and 1, and index 9 uses
            // ids 18 and 19.
            items.forEachIndexed { index, item ->
                val title = stringResource(item.title)
                // A skipped entry still uses up its index, so open keeps pointing at the same
                // entry whatever is hidden before it.
                if (title.isNotBlank()) {
                    val selected = open == index
                    // Opening an entry closes the one open before; clicking the open one closes it.
                    Column(Modifier.fillMaxWidth().clickable { open = if (selected) -1 else index }.padding(vertical = 10.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(title, Modifier.weight(1f), fontWeight = FontWeight.Medium)
                            // The marker switches between the open and closed glyphs as the entry
                            // toggles.
                            Text(if (selected) "\u2212" else "+", color = AppTheme.colors.muted, style = MaterialTheme.typography.titleMedium)
                        }
                        if (selected) {
                            Spacer(Modifier.height(6.dp))
                            // Only the open entry's body is looked up and shown.
                            Text(stringResource(item.body), color = AppTheme.colors.muted, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
    SettingsCard {
        // A null app version is shown as "dev".
        SettingRow(stringResource(161), AppUpdater.appVersion ?: "dev")
        // Only a packaged build outside a store looks for updates.
        if (AppUpdater.isUpdatesEnabled) {
            // The status text comes from updateStatusText. Clicking the row passes true to
            // checkForUpdates.
            SettingRow(stringResource(742), updateStatusText(controller), { controller.checkForUpdates(true) })
        }
    }
}

@Composable
private fun DriveSettings(controller: EmulatorController) {
    val drive = controller.selectedDrive
    // collectAsState recomposes this page each time the drive state flow emits, for example when
    // busy or account changes.
    val state by drive.state.collectAsState()
    // Callbacks cannot call the composable stringResource, so the resources object is captured
    // here for the fallback messages.
    val strings = LocalStringResources.current
    var confirmRestore by remember { mutableStateOf(false) }
    val account = state.account
    // Drive is a Pro feature; an account linked before stays manageable.
    if (!controller.isPro && account == null) {
        SettingsCard {
            Column(Modifier.padding(18.dp, 14.dp)) {
                Text(stringResource(159), color = AppTheme.colors.accent, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.height(4.dp))
                Text(stringResource(121))
                Spacer(Modifier.height(10.dp))
                Button(onClick = controller::openProScreen) { Text(stringResource(160)) }
            }
        }
        // Returning early skips every other card, including the restore dialog.
        return
    }
    // The sign-in result message becomes the status message, and a null result is replaced with
    // string 118. Both the connect button and the reconnect button use this lambda.
    val signIn = { drive.signIn { controller.statusMessage = it ?: strings.getString(118) } }
    SettingsCard {
        Column(Modifier.padding(18.dp, 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(484), color = AppTheme.colors.muted, style = MaterialTheme.typography.bodyMedium)
            if (account == null) {
                // While connecting, a spinner and a cancel button replace the sign-in button.
                if (state.busy == DriveActivity.CONNECTING) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(10.dp))
                        Text(stringResource(122), Modifier.weight(1f))
                        TextButton(onClick = drive::cancelConnect) { Text(stringResource(23)) }
                    }
                } else {
                    Button(onClick = signIn) { Text(stringResource(123)) }
                }
                // This ends only the card's content. The check after the card stops the option
                // card from showing.
                return@Column
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The account value is inserted into string 124.
                Text(stringResource(124, account), Modifier.weight(1f), fontWeight = FontWeight.Medium)
                TextButton(onClick = drive::disconnect) { Text(stringResource(125), color = AppTheme.colors.danger) }
            }
            // The reconnect row runs the same sign-in as the first connection.
            if (state.needsReconnect) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(126), Modifier.weight(1f), color = AppTheme.colors.danger)
                    TextButton(onClick = signIn) { Text(stringResource(127)) }
                }
            }
            val lastSync = state.lastSyncAt
            // With no last sync time, string 132 is shown. Otherwise the time is written relative
            // to now in the resources' locale.
            Text(
                if (lastSync != null) stringResource(131, RelativeTimeFormatter.formatRelative(lastSync, strings.locale)) else stringResource(132),
                color = AppTheme.colors.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both actions are disabled while any drive activity is running, that is, whenever
                // busy is non-null. A null backup result is reported with string 119.
                Button(onClick = { drive.backup { controller.statusMessage = it ?: strings.getString(119) } }, enabled = state.busy == null) {
                    Text(stringResource(136))
                }
                OutlinedButton(onClick = { confirmRestore = true }, enabled = state.busy == null) { Text(stringResource(24)) }
            }
        }
    }
    // Without an account, the page ends after the connect card.
    if (account == null) return
    SettingsCard {
        // Clicking the row passes the opposite of autoBackup to setAutoBackup, just as the switch
        // does.
        SwitchRow(128, 592, state.autoBackup, onChange = drive::setAutoBackup)
        // Java games have no listing to back up.
        if (controller.console.hasStoreListing()) {
            SwitchRow(485, 486, state.includeRoms, onChange = drive::setIncludeRoms)
        }
        SwitchRow(490, 491, state.promptEnabled, onChange = drive::setRestorePrompt)
        SwitchRow(505, 506, state.deleteFromDrive, onChange = drive::setDeleteFromDrive)
    }
    if (confirmRestore) {
        // Restore runs only after confirmation, and the flag is cleared first.
        ConfirmDialog(137, 138, { confirmRestore = false }, controller::restoreFromDrive)
    }
}

/** A card of setting rows, as the key mapping screen groups its bindings. */
@Composable
private fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    // The card uses the theme's surface colour and fills the available width.
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = AppTheme.colors.surface)) {
        Column(Modifier.fillMaxWidth().padding(vertical = 4.dp), content = content)
    }
    // The spacer follows every card, so callers never add a gap between cards.
    Spacer(Modifier.height(12.dp))
}

/** A title with its explanation, clickable when [onClick] is given, and controls at the end. */
@Composable
private fun SettingRow(
    title: String,
    subtitle: String?,
    onClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    trailing: @Composable () -> Unit = {},
) {
    // The row is clickable only when onClick is given. When enabled is false, the row also ignores
    // clicks and its title turns faint.
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(enabled, onClick = onClick) else Modifier)
            .padding(18.dp, 10.dp, 12.dp, 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes the free width, which pushes trailing to the row's end.
        Column(Modifier.weight(1f)) {
            Text(title, color = if (enabled) AppTheme.colors.ink else AppTheme.colors.faint, fontWeight = FontWeight.Medium)
            if (subtitle != null) Text(subtitle, color = AppTheme.colors.muted, style = MaterialTheme.typography.bodyMedium)
        }
        // Defaults to empty, for rows without controls.
        trailing()
    }
}

@Composable
private fun SwitchRow(title: Int, subtitle: Int, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    SettingRow(stringResource(title), stringResource(subtitle), { onChange(!checked) }, enabled) {
        Switch(checked, onChange, enabled = enabled)
    }
}

/** A row showing the chosen value; clicking it lists the others. */
@Composable
private fun <T> ChoiceRow(
    title: Int,
    subtitle: Int?,
    options: List<T>,
    selected: T,
    label: @Composable (T) -> String,
    onSelect: (T) -> Unit,
) {
    // Each ChoiceRow keeps its own menu state, so only one row's menu opens at a time.
    var open by remember { mutableStateOf(false) }
    // The Box anchors the dropdown to this row.
    Box {
        SettingRow(stringResource(title), subtitle?.let { stringResource(it) }, { open = true }) {
            Text(label(selected), color = AppTheme.colors.accent, fontWeight = FontWeight.Medium)
        }
        DropdownMenu(open, onDismissRequest = { open = false }) {
            for (option in options) {
                // The menu closes before onSelect runs. Picking the option already chosen still
                // calls onSelect.
                DropdownMenuItem(text = { Text(label(option)) }, onClick = {
                    open = false
                    onSelect(option)
                })
            }
        }
    }
}

/** A fraction shown as a percentage; the setting is saved once the drag ends, not at every step. */
@Composable
private fun SliderRow(title: Int, value: Float, range: ClosedFloatingPointRange<Float>, enabled: Boolean = true, onChange: (Float) -> Unit) {
    // Keyed on value, so a saved value that changes elsewhere replaces the local one. During a
    // drag, only this local value moves.
    var current by remember(value) { mutableStateOf(value) }
    Column(Modifier.padding(18.dp, 10.dp, 18.dp, 0.dp)) {
        Row {
            Text(stringResource(title), Modifier.weight(1f), fontWeight = FontWeight.Medium)
            // The percentage is always current × 100, whatever the range: 0.5 shows "50 %".
            Text("${(current * 100).roundToInt()} %", color = AppTheme.colors.muted)
        }
        // onChange runs only in onValueChangeFinished, with the value left when the drag ends.
        Slider(current, { current = it }, enabled = enabled, valueRange = range, onValueChangeFinished = { onChange(current) })
    }
}

/** A question confirmed with Restore or left with Cancel. */
@Composable
private fun ConfirmDialog(title: Int, text: Int, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Confirming clears the caller's visibility flag first and then runs onConfirm. Dismissing
    // does only the first step.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(title)) },
        text = { Text(stringResource(text)) },
        confirmButton = {
            TextButton(onClick = {
                onDismiss()
                onConfirm()
            }) { Text(stringResource(24)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(23)) } },
    )
}
