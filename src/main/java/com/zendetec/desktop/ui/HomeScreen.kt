package com.zendetec.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

private val SecondaryColor = Color(0xFF5B5965)
private val PanelColor = Color(0xFF46444F)

@Composable
private fun TopBarButton(
    text: String,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
    ) {
        Text(text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun GameMenuHost(
    cart: Cartridge,
    onPlay: (GameFile) -> Unit,
    onReset: (GameFile) -> Unit,
    onOpenSettings: () -> Unit,
    onDelete: ((GameFile) -> Unit)? = null,
    anchor: @Composable (onOpen: () -> Unit) -> Unit,
) {
    // Held across recompositions so the menu stays open until dismissed; it starts closed.
    val menuExpanded =
        androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }

    Box {
        // The anchor receives the callback that opens the menu.
        anchor(androidx.compose.runtime.remember { { openDrawer(menuExpanded) } })
        DropdownMenu(
            expanded = readDrawerState(menuExpanded),
            onDismissRequest = androidx.compose.runtime.remember { { closeDrawer(menuExpanded) } },
        ) {
            gameMenuPanel(
                cart = cart,
                onDismiss = { closeDrawer(menuExpanded) },
                onPlay = onPlay,
                onReset = onReset,
                onOpenSettings = onOpenSettings,
                onDelete = onDelete,
            )
        }
    }
}
