/*
 * Shows one library row by passing the game, its click and long-press callbacks, a remembered
 * selection toggle and a trailing content lambda on to showGameRow. The selection tap is set only
 * when a select callback exists and the game's key matches, so otherwise showGameRow gets null.
 */
package com.zendetec.desktop.ui

import androidx.compose.d.ap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.remember
import java.util.Locale

/**
 * One row of the game list. The selection tap is only passed on when the
 * game's lower-cased name is in [selectedKeys].
 */
@Composable
internal fun GameListItem(
    game: LibraryGame,
    onItemClick: (LibraryGame) -> Unit,
    onItemLongPress: (LibraryGame) -> Unit,
    onItemSelect: ((LibraryGame) -> Unit)?,
    selectionState: ap<*>,
    menuState: ap<*>,
    selectedKeys: Set<String>,
    onItemAction: (LibraryGame) -> Unit,
    itemOptions: Int,
    pinnedKeys: Set<String>,
) {
    // The toggle is rebuilt only when game changes; the two state objects are not remember keys,
    // so a new instance of either alone keeps the old toggle.
    val toggleSelected: () -> Unit = remember(game) { ItemSelectionToggle(game, selectionState, menuState) }
    // Locale.ROOT keeps the lower-casing the same under any user locale, so selectedKeys must hold
    // names lower-cased the same way to match.
    val tapAction = if (onItemSelect != null &&
        selectedKeys.contains(game.game.name.lowercase(Locale.ROOT))) onItemSelect else null
    showGameRow(
        game = game,
        onClick = onItemClick,
        onLongClick = onItemLongPress,
        onToggleSelect = toggleSelected,
        selectionTap = tapAction,
        trailing = rememberComposableLambda(
            1471059094, true,
            ListItemContent(game, onItemAction, itemOptions, selectedKeys, pinnedKeys, onItemClick, selectionState, menuState)
        ),
    )
}
