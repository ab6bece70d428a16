package com.zendetec.desktop.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

private val panelColor = Color(0xFF5B5965)
private val SecondaryColor = Color(0xFF46444F)

// Each menu action closes the drawer before running its callback.
private fun runItemClick(action: (Any?) -> Unit, item: Cartridge, drawerOpen: MutableState<Boolean>) {
    writeDrawerState(drawerOpen, false)
    // The callback receives item.a(), not the Cartridge itself.
    action.invoke(item.a())
}

private fun runVoidAction(action: () -> Unit, drawerOpen: MutableState<Boolean>) {
    writeDrawerState(drawerOpen, false)
    action.invoke()
}

private fun runItemSelect(action: (Any?) -> Unit, item: Cartridge, drawerOpen: MutableState<Boolean>) {
    writeDrawerState(drawerOpen, false)
    action.invoke(item.a())
}

private fun runItemLongPress(action: (Any?) -> Unit, item: Cartridge, drawerOpen: MutableState<Boolean>) {
    writeDrawerState(drawerOpen, false)
    action.invoke(item.a())
}

@Composable
private fun GameRowContent(
    onLongClick: () -> Unit,
    onClick: () -> Unit,
    item: Cartridge,
    cover: ImageBitmap?,
    showMark: Boolean,
    selected: Boolean,
    onMenu: () -> Unit,
    showCloud: Boolean
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(start = 16.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A width of 84dp at aspect ratio 1.5 gives a 56dp tall cover.
        GameCover(item.a().b(), cover, Modifier.width(84.dp).aspectRatio(1.5f))
        Spacer(Modifier.width(14.dp))
        // Weight 1f lets the text column take whatever width is left, so the trailing mark or menu
        // button stays pinned at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            // Titles longer than two lines are cut off with an ellipsis.
            Text(
                displayTitle(item.a()),
                color = Ink,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.titleMedium
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon and its 5dp gap are added together only when showCloud is true.
                // Otherwise the played text starts flush with the title.
                if (showCloud) { CloudMark(size = 14.dp); Spacer(Modifier.width(5.dp)) }
                Text(text = item.playedText(), color = Muted, style = MaterialTheme.typography.labelSmall)
            }
        }
        // The trailing slot holds either the selection mark or the overflow menu button, never
        // both. While showMark is true, the menu cannot be reached from this row.
        if (showMark) selectionMark(selected = selected, modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp))
        else IconButton(onClick = onMenu) {
            Icon(Icons.Default.MoreVert, null, tint = Muted)
        }
    }
}

// Uppercased first letter of a word.
private fun capitalizeFirst(value: String): CharSequence =
    value.first().toString().uppercase()
