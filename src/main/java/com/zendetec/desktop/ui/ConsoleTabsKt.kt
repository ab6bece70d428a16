/*
 * Draws the top bar of the desktop window: a logo and the edition name, then one clickable tab per
 * console type. ConsoleTabs walks ConsoleType.entries and hands each to ConsoleTab. ConsoleTab
 * reads the controller's current console, pro set, session and game counts every time it composes.
 * Clicks go back to the controller through selectConsole and openProScreen, and the tabs keep no
 * state of their own.
 */
package com.zendetec.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zendetec.desktop.ConsoleType
import com.zendetec.desktop.EmulatorController
import com.zendetec.desktop.EditionConfig
import com.zendetec.desktop.resources.painterResource
import com.zendetec.desktop.resources.stringResource

@Composable
fun ConsoleTabs(controller: EmulatorController) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF1B1630))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description marks the logo as decorative, so accessibility services skip
        // it.
        Image(painterResource(5), null, modifier = Modifier.size(30.dp))
        Text(
            text = EditionConfig.editionName,
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.width(14.dp))
        // Tabs appear in the enum's declaration order, which is unrelated to their icon indices.
        ConsoleType.entries.forEach { consoleType ->
            ConsoleTab(controller, consoleType)
        }
    }
}

@Composable
private fun ConsoleTab(controller: EmulatorController, consoleType: ConsoleType) {
    // This flag controls the gradient fill, the subtitle's opacity and whether the upgrade badge
    // appears.
    val selected = controller.console == consoleType
    val pro = controller.proConsoles.contains(consoleType)

    val shape = RoundedCornerShape(12.dp)

    // Only the selected tab gets a gradient from colorStart to colorEnd. Unselected tabs get a 1dp
    // translucent white outline drawn on the same rounded shape.
    val backgroundModifier =
        if (selected) {
            Modifier.background(
                Brush.linearGradient(listOf(Color(consoleType.colorStart), Color(consoleType.colorEnd)))
            )
        } else {
            Modifier.border(1.dp, Color(0x33FFFFFF), shape)
        }
    // Tabs can only be switched while no session is running.
    val clickableModifier = Modifier
        .clip(shape)
        .then(backgroundModifier)
        .clickable(enabled = controller.session == null) { controller.selectConsole(consoleType) }

    // The clip is applied before the background, so the gradient and the click ripple stay inside
    // the rounded corners. Padding is added last, so the whole padded area responds to clicks.
    Row(
        modifier = clickableModifier.padding(start = 8.dp, end = 12.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(painterResource(getIconIndex(consoleType)), null, modifier = Modifier.size(26.dp))
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.Start) {
            Text(
                consoleType.label,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = if (pro) "PRO ✓" else stringResource(594, controller.countGames(consoleType), 3),
                color = Color.White.copy(alpha = if (selected) 0.9f else 0.6f),
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The badge shows only on the selected tab of a console not in proConsoles. Its click is
        // not gated on the session, so it stays active while a session runs.
        if (!pro && selected) {
            Spacer(Modifier.width(10.dp))
            Text(
                stringResource(595),
                color = Color(consoleType.colorEnd),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.White)
                    .clickable { controller.openProScreen() }
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            )
        }
    }
}

/** Drawable index of the icon shown on a console's tab. */
internal fun getIconIndex(consoleType: ConsoleType): Int = when (consoleType) {
    // This is a when expression over the enum, so it must cover every ConsoleType. Adding a
    // constant stops compilation until an index is added here and in getWordmarkIndex.
    ConsoleType.GBA -> 0
    ConsoleType.NES -> 8
    ConsoleType.GBC -> 6
    ConsoleType.JAR -> 7
}

/** Drawable index of a console's wordmark, the logo's lettering. */
internal fun getWordmarkIndex(consoleType: ConsoleType): Int = when (consoleType) {
    ConsoleType.GBA -> 1
    ConsoleType.NES -> 11
    ConsoleType.GBC -> 9
    ConsoleType.JAR -> 10
}
