package com.zendetec.desktop.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zendetec.desktop.ConsoleType
import com.zendetec.desktop.ViewMode
import com.zendetec.desktop.resources.pluralStringResource
import com.zendetec.desktop.resources.stringResource

private val panelColor = Color(0xFF5B5965)
private val SecondaryColor = Color(0xFF46444F)

@Composable
fun HomeScreen(
    state: HomeUiState,
    viewMode: ViewMode,
    isRefreshing: Boolean,
    gridColumns: Int,
    onItemClick: (Cartridge) -> Unit,
    onSettingsClick: () -> Unit,
    onItemDetails: (Cartridge) -> Unit,
    onItemEdit: (Cartridge) -> Unit,
    onItemDelete: (Cartridge) -> Unit,
    onStatusAction: () -> Unit,
    onHelpClick: () -> Unit,
    onAddClick: () -> Unit,
    scrollToIndex: Int?,
    selectedKeys: Set<String>,
    onSelectionChange: (Set<String>) -> Unit,
    onBatchConfirm: (Set<String>, Boolean) -> Unit,
    onMove: (Int, Int) -> Unit,
    totalCount: Int,
    filteredCount: Int,
    statusMessage: String,
    consoleType: ConsoleType
) {
    // This state is remembered per composition, so it resets if HomeScreen leaves the composition.
    var showBatchDialog by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TopBarButton(Strings.BTN_SETTINGS, onClick = onSettingsClick)
            TopBarButton(Strings.BTN_HELP, onClick = onHelpClick)
        }
        // The status card is hidden for an empty message, so clearing statusMessage is what
        // removes it. The close button only reports the action and does not clear anything itself.
        if (statusMessage.isNotEmpty()) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(statusMessage, modifier = Modifier.weight(1f), color = AppTheme.colors.textPrimary)
                    TextButton(onClick = onStatusAction) {
                        Icon(Icons.Default.Close, contentDescription = null)
                    }
                }
            }
        }
        // weight(1f) gives the list all the height left after the top bar and the optional status
        // card, which lets the floating buttons align to the bottom of that remaining area.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            if (viewMode == ViewMode.GRID) {
                // GridCells.Fixed needs a positive column count, so gridColumns must be at least
                // 1.
                LazyVerticalGrid(columns = GridCells.Fixed(gridColumns)) {
                    // Items are keyed by their path string, so two entries with the same path
                    // would collide as keys, and the lazy list rejects duplicate keys at runtime.
                    // The same string is used as the selection key, which keeps the isSelected
                    // check in step with the list key.
                    items(state.items, key = { it.entry.path.toString() }) { item ->
                        GameCardRow(
                            item = item,
                            isGrid = true,
                            isSelected = item.entry.path.toString() in selectedKeys,
                            onItemClick = onItemClick,
                            onItemDetails = onItemDetails,
                            onItemEdit = onItemEdit,
                            onItemDelete = onItemDelete,
                            onSelectionChange = onSelectionChange
                        )
                    }
                }
            } else {
                LazyColumn {
                    items(state.items, key = { it.entry.path.toString() }) { item ->
                        GameCardRow(
                            item = item,
                            isGrid = false,
                            isSelected = item.entry.path.toString() in selectedKeys,
                            onItemClick = onItemClick,
                            onItemDetails = onItemDetails,
                            onItemEdit = onItemEdit,
                            onItemDelete = onItemDelete,
                            onSelectionChange = onSelectionChange
                        )
                    }
                }
            }
            // The add button and the batch button are driven by opposite conditions on
            // selectedKeys, so exactly one of them is shown at a time. Selecting the first item
            // swaps the add button out for the batch button.
            AnimatedVisibility(
                visible = selectedKeys.isEmpty(),
                modifier = Modifier.align(Alignment.BottomEnd),
                enter = slideInVertically(initialOffsetY = { it * 2 }),
                exit = slideOutVertically(targetOffsetY = { it * 2 })
            ) {
                // The description is read here, inside composable scope, because the semantics
                // lambda is not composable and cannot call stringResource itself.
                val description = stringResource(377)
                FloatingActionButton(
                    onClick = onAddClick,
                    modifier = Modifier.semantics { contentDescription = description },
                    containerColor = accent,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                ) {
                    // The icon's description is null because the button's semantics already carry
                    // the text, so a screen reader announces it only once.
                    Icon(Icons.Default.Add, contentDescription = null)
                }
            }
            AnimatedVisibility(
                visible = selectedKeys.isNotEmpty(),
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = slideInVertically(initialOffsetY = { it * 2 }),
                exit = slideOutVertically(targetOffsetY = { it * 2 })
            ) {
                // This only opens the dialog flag. Nothing in this function renders a dialog from
                // showBatchDialog, and onBatchConfirm is never called here.
                Button(
                    onClick = { showBatchDialog = true },
                    shape = RoundedCornerShape(28.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AppTheme.colors.primary,
                        contentColor = Color.White
                    ),
                    contentPadding = PaddingValues(horizontal = 28.dp, vertical = 14.dp)
                ) {
                    // The count is passed twice: once to choose the plural form and once as the
                    // value formatted into the text. For 1 key the singular form is shown, and for
                    // 5 keys the plural form with 5.
                    Text(
                        pluralStringResource(3, selectedKeys.size, selectedKeys.size),
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}

@Composable
private fun TopBarButton(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(label, color = ink, fontSize = 22.sp)
    }
}

/**
 * The content slot receives a callback that opens the menu, so the caller decides what gesture
 * triggers it. The menu sits in the same Box so it anchors to that content.
 */
@Composable
private fun GameMenuHost(
    item: Cartridge,
    onPlay: (Cartridge) -> Unit,
    onShowDetails: () -> Unit,
    onEdit: ((Cartridge) -> Unit)?,
    onDelete: (Cartridge) -> Unit,
    content: @Composable (openMenu: () -> Unit) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        content { expanded = true }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // Each entry closes the menu after running its action.
            DropdownMenuItem(
                text = { Text(Strings.BTN_PLAY) },
                onClick = {
                    onPlay(item)
                    expanded = false
                }
            )
            DropdownMenuItem(
                text = { Text(Strings.MENU_DETAILS) },
                onClick = {
                    onShowDetails()
                    expanded = false
                }
            )
            // Edit appears only when a handler is given. Play, Details and Delete are always
            // listed.
            if (onEdit != null) {
                DropdownMenuItem(
                    text = { Text(Strings.MENU_EDIT) },
                    onClick = {
                        onEdit(item)
                        expanded = false
                    }
                )
            }
            DropdownMenuItem(
                text = { Text(Strings.MENU_DELETE) },
                onClick = {
                    onDelete(item)
                    expanded = false
                }
            )
        }
    }
}
