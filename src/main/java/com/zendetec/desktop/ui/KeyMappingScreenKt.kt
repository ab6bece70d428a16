/*
 * Renders a key-mapping screen from the controller's map of key codes to actions and from its
 * pending capture. KeyMappingScreen walks each InputSection, filters the KeyBinding entries by
 * group and passes each section's list to KeyMappingList. KeyMappingList inverts the map to show
 * each action's sorted key codes. User actions go back to the controller: a row click sets or
 * clears pendingBinding, the row button calls unbindAction and the bottom button calls resetKeys.
 */
package com.zendetec.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zendetec.desktop.EmulatorController
import com.zendetec.desktop.InputSection
import com.zendetec.desktop.KeyBinding
import com.zendetec.desktop.KeyBindings
import com.zendetec.desktop.resources.stringResource
import java.util.Locale

/**
 * Composable screen that lists every KeyBinding grouped by InputSection, shows the key codes
 * mapped to each action, and lets the user start a capture, clear an action's keys or reset all
 * keys.
 */
@Composable
fun KeyMappingScreen(controller: EmulatorController, onBack: () -> Unit) {
    // Each key code maps to one action, so an action can own several keys but a key belongs to
    // only one action.
    val keyBindings = controller.keyBindings
    // Read once here and passed down, so every row compares against the same pending value during
    // this composition.
    val pressedAction = controller.pendingBinding
    DisposableEffect(Unit) {
        // Leaving the screen cancels a pending key capture
        onDispose { controller.pendingBinding = null }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The outer column centres this inner column, which is capped at 760dp, so on wide windows
        // the content stays in a centred strip.
        Column(Modifier.widthIn(max = 760.dp).fillMaxWidth()) {
            TextButton(onClick = onBack) { Text(stringResource(22)) }
            Spacer(Modifier.height(24.dp))
            Text(stringResource(381), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(6.dp))
            Text(stringResource(552), color = AppTheme.colors.muted)
            // The gamepad status line appears only when gamepad input is enabled.
            if (controller.isGamepadEnabled) {
                Spacer(Modifier.height(4.dp))
                val gamepadName = controller.gamepadName
                // A known gamepad name is placed into the formatted string and shown in the accent
                // colour. A null name falls back to a fixed string in the muted colour.
                val gamepadStatus = if (gamepadName != null) stringResource(60, gamepadName) else stringResource(379)
                val statusColor = if (gamepadName != null) AppTheme.colors.accent else AppTheme.colors.muted
                Text(gamepadStatus, color = statusColor, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(20.dp))
            for (section in InputSection.entries) {
                // Bindings keep KeyBinding declaration order. A section with no bindings still
                // gets its title and an empty card.
                val sectionBindings = KeyBinding.entries.filter { it.group == section }
                // Locale.ROOT keeps the uppercasing independent of the user's default locale.
                val sectionTitle = stringResource(section.title).uppercase(Locale.ROOT)
                Text(
                    sectionTitle, Modifier.padding(4.dp, 8.dp, 0.dp, 8.dp), AppTheme.colors.accent,
                    fontWeight = FontWeight.Medium, style = MaterialTheme.typography.labelLarge,
                )
                // Each iteration passes its own sectionBindings, so every card renders only its own
                // section.
                Card(colors = CardDefaults.cardColors(containerColor = AppTheme.colors.surface)) {
                    KeyMappingList(sectionBindings, keyBindings, pressedAction, controller)
                }
                Spacer(Modifier.height(12.dp))
            }
            Spacer(Modifier.height(12.dp))
            Text(stringResource(547), color = AppTheme.colors.muted, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(16.dp))
            // The screen only triggers the reset. The controller decides what the keys become.
            OutlinedButton(onClick = controller::resetKeys) { Text(stringResource(385)) }
        }
    }
}

/**
 * Draws one clickable row per binding, in list order, with its label and either its keys, a
 * capture prompt or an empty-state text, plus dividers between rows.
 */
@Composable
private fun KeyMappingList(
    bindings: List<KeyBinding>,
    keyBindings: Map<Int, KeyBinding>,
    pressedAction: KeyBinding?,
    controller: EmulatorController,
) {
    Column(Modifier.fillMaxWidth()) {
        for ((index, binding) in bindings.withIndex()) {
            // Scans the whole map for each row. For example, with {65→A, 90→A, 32→B}, the row for
            // A gets [65, 90].
            val keys = keyBindings.filterValues { it == binding }.keys.sorted()
            // pendingBinding is a single value, so at most one row on the whole screen is
            // highlighted.
            val isPressed = pressedAction == binding
            val rowColor = if (isPressed) AppTheme.colors.accent.copy(alpha = 0.14f) else Color.Transparent
            Row(
                Modifier.fillMaxWidth().background(rowColor)
                    // Clicking the action being captured cancels the capture
                    .clickable { controller.pendingBinding = if (isPressed) null else binding }
                    .padding(18.dp, 10.dp, 6.dp, 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(binding.label), fontWeight = FontWeight.SemiBold)
                    // The capture text takes priority over the key list, so a row being captured
                    // hides its current keys.
                    val text = if (isPressed) {
                        stringResource(382)
                    } else if (keys.isEmpty()) {
                        stringResource(383)
                    } else {
                        // Each code is formatted separately and joined with a comma, so [65, 90]
                        // shows as two names.
                        keys.joinToString(", ") { code -> KeyBindings.formatKeyName(code) }
                    }
                    val textColor = if (isPressed) AppTheme.colors.accent else AppTheme.colors.muted
                    Text(text, color = textColor, style = MaterialTheme.typography.bodyMedium)
                }
                // Hidden during capture and when nothing is bound, so unbindAction is only offered
                // for actions that have at least one key.
                if (keys.isNotEmpty() && !isPressed) {
                    TextButton(onClick = { controller.unbindAction(binding) }) {
                        Text(stringResource(384), color = AppTheme.colors.danger)
                    }
                }
            }
            // Dividers go only between rows. One binding gets none, and an empty list draws
            // nothing.
            if (index < bindings.lastIndex) {
                HorizontalDivider(color = AppTheme.colors.divider)
            }
        }
    }
}
