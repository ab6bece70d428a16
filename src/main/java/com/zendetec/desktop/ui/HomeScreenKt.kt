/*
 * Draws the home library screen: a header that switches between a normal title bar and a selection
 * bar, an optional search field and error card, and a grid or list of game entries, followed by a
 * footer and caller-supplied bottom content. HomeScreen keeps only view-local state: selection
 * mode, the selected path keys, the delete confirmation, whether the add button is shown, and the
 * newest add time already seen. Every real change goes out through callbacks such as onOpen,
 * onDeleteGames and onSearch. Each entry is wrapped in GameMenuHost, which gives it its own
 * dropdown menu, opened by long click or, in the list, by the trailing button. Covers are decoded
 * off the main thread by rememberCover and drawn by GameCover, which falls back to a lettered
 * panel.
 */
package com.zendetec.desktop.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zendetec.desktop.ConsoleType
import com.zendetec.desktop.ViewMode
import com.zendetec.desktop.resources.painterResource
import com.zendetec.desktop.resources.pluralStringResource
import com.zendetec.desktop.resources.stringResource
import java.io.File
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.produceState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.zendetec.desktop.resources.LocalStringResources
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background of a cover panel; it shows behind the title letter while no image is loaded.
 */
private val panelColor = Color(0xFF5B5965)
/**
 * Unselected selection marks draw this colour at 60% alpha.
 */
private val SecondaryColor = Color(0xFF46444F)
// Bottom content padding of the game grid and list, leaving room for the floating button.
private val listBottomPadding = 96.dp

/**
 * Theme colours are read through composable getters because AppTheme.colors is only reachable
 * during composition, so each use picks up the current theme.
 */
private val Ink: Color
    @Composable get() = AppTheme.colors.ink

private val Muted: Color
    @Composable get() = AppTheme.colors.muted

private val Accent: Color
    @Composable get() = AppTheme.colors.accent

/**
 * Game identity is always rom.path.toString(): it keys lazy items, the selection and
 * highlightedKeys. A click on an entry in highlightedKeys goes to onItemAction instead of onOpen,
 * but only when that callback is non-null; in list view such an entry also shows a cloud mark. A
 * non-null gameLimit switches the subtitle to a count against that limit. When titleDescription is
 * omitted, it is resolved at call time with stringResource(20).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun HomeScreen(
    state: HomeState,
    viewMode: ViewMode,
    importing: Boolean,
    coverReloadKey: Int,
    coverFile: (GameFile) -> File?,
    onAddGames: () -> Unit,
    onOpen: (GameFile) -> Unit,
    onRemoveGame: (GameFile) -> Unit,
    onDeleteGames: (List<GameFile>) -> Unit,
    onToggleView: () -> Unit,
    onOpenSettings: () -> Unit,
    onDismissError: () -> Unit,
    gameLimit: Int? = null,
    highlightedKeys: Set<String> = emptySet(),
    onItemAction: ((GameFile) -> Unit)? = null,
    topBarExtra: @Composable () -> Unit = {},
    bottomContent: @Composable () -> Unit = {},
    logoRes: Int = 0,
    titleRes: Int = 1,
    titleDescription: String = stringResource(20),
    platform: ConsoleType = ConsoleType.GBA,
    onSearch: (String?) -> Unit = {},
) {
    // Held in remember rather than in HomeState, so the selection is lost whenever HomeScreen
    // leaves composition.
    var selectionMode by remember { mutableStateOf(false) }
    var selectedKeys by remember { mutableStateOf(emptySet<String>()) }
    // Only opens the dialog; the deletion itself runs in the dialog's confirm button.
    var confirmDelete by remember { mutableStateOf(false) }

    // All three values are reset together, so a later selection never starts with stale keys or a
    // pending confirmation.
    fun exitSelection() {
        selectionMode = false
        selectedKeys = emptySet()
        confirmDelete = false
    }

    // The per-game menu's Select starts selection mode with that game already selected.
    fun startSelection(key: String) {
        selectionMode = true
        // Adding to the set keeps earlier picks when the menu's Select is used while selection
        // mode is already on, which is possible because long click still opens the menu.
        selectedKeys = selectedKeys + key
    }

    // Rebuilt on every recomposition from the current games.
    val allKeys = state.games.map { it.rom.path.toString() }.toSet()
    // Keys of entries that are gone from the library no longer count as selected.
    val selected = selectedKeys intersect allKeys

    // Leave selection mode once nothing is selected anymore.
    LaunchedEffect(selectionMode, selected.isEmpty()) {
        if (selectionMode && selected.isEmpty()) {
            exitSelection()
        }
    }

    // Both conditions are checked, so the dialog disappears if every selected game vanishes while
    // it is open.
    if (confirmDelete && selected.isNotEmpty()) {
        // Confirm sends the GameFile objects in library order, filtered by the pruned selection,
        // then leaves selection mode.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    onDeleteGames(state.games.map { it.rom }.filter { it.path.toString() in selected })
                    exitSelection()
                }) {
                    Text(stringResource(25), color = AppTheme.colors.danger)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) {
                    Text(stringResource(23))
                }
            },
            title = {
                Text(pluralStringResource(2, selected.size, selected.size))
            },
            text = {
                Text(stringResource(374), color = Muted)
            },
        )
    }

    Column(Modifier.fillMaxSize()) {
        // In selection mode the whole header is replaced by the selection bar, so the view toggle,
        // settings and topBarExtra are unreachable.
        if (selectionMode) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 4.dp, top = 12.dp, end = 8.dp, bottom = 4.dp)
                    .heightIn(min = 49.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Closing the bar drops the selection and any pending confirmation.
                TopBarButton("\u2715", { exitSelection() })
                Text(
                    pluralStringResource(1, selected.size, selected.size),
                    modifier = Modifier.weight(1f),
                    color = Ink,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Because selected is pruned to library keys, a count equal to the game count
                // means every entry is picked. The button then clears the selection; otherwise it
                // selects every key.
                val allSelected = selected.size == state.games.size
                TextButton(onClick = { selectedKeys = if (allSelected) emptySet() else allKeys }) {
                    Text(if (allSelected) "\u2610" else "\u2611", color = Accent)
                }
            }
        } else {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 12.dp, end = 8.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // logoRes and titleRes are resource ids passed in by the caller. The title image
                // is 10dp tall and tinted to Ink, so it follows the theme.
                Image(painterResource(logoRes), contentDescription = null, modifier = Modifier.size(44.dp))
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Image(
                        painterResource(titleRes),
                        contentDescription = titleDescription,
                        modifier = Modifier.height(10.dp),
                        colorFilter = ColorFilter.tint(Ink),
                    )
                    Spacer(Modifier.height(5.dp))
                    // Example: with gameLimit 10 and 3 games, this is stringResource(357, 3, 10).
                    // With no limit and no games it is 358. Otherwise the plural form gets the
                    // count twice: once to choose the form and once as the format argument.
                    val subtitle = if (gameLimit != null) {
                        stringResource(357, state.games.size, gameLimit)
                    } else if (state.games.isEmpty()) {
                        stringResource(358)
                    } else {
                        pluralStringResource(0, state.games.size, state.games.size)
                    }
                    Text(subtitle, color = Muted, style = MaterialTheme.typography.bodyMedium)
                }
                // The label reflects the current mode; onToggleView decides which mode comes next.
                TopBarButton(if (viewMode == ViewMode.CARTRIDGES) "\u2630" else "\u25a6", onToggleView)
                // Caller content sits between the view toggle and the settings button.
                topBarExtra()
                TopBarButton("\u2699", onOpenSettings)
            }
        }

        // The search box shows once there is something to search or a query to clear.
        if (!selectionMode && (state.games.isNotEmpty() || !state.filter.isNullOrEmpty())) {
            // The field also stays visible when a filter matches nothing, so the query can still
            // be cleared.
            OutlinedTextField(
                value = state.filter.orEmpty(),
                onValueChange = { onSearch(it.ifEmpty { null }) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                placeholder = { Text(stringResource(364)) },
                singleLine = true,
                trailingIcon = {
                    if (!state.filter.isNullOrEmpty()) {
                        TextButton(onClick = { onSearch(null) }) { Text(stringResource(366)) }
                    }
                },
            )
        }

        // The card stays until state.error becomes null; onDismissError has to make the state drop
        // it.
        state.error?.let { message ->
            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                colors = CardDefaults.cardColors(containerColor = AppTheme.colors.errorContainer),
            ) {
                Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(message, modifier = Modifier.weight(1f), color = Ink)
                    TopBarButton("\u2715", onDismissError)
                }
            }
        }

        var showFab by remember { mutableStateOf(true) }
        // Hides the add button while scrolling down and shows it again when scrolling up.
        val hideFabOnScroll = remember {
            object : NestedScrollConnection {
                /**
                 * onPreScroll sees each delta before the list does; a negative y means the user is
                 * scrolling down. The 4px dead zone ignores small jitter. Returning Offset.Zero
                 * consumes nothing, so the list still scrolls the full amount.
                 */
                override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                    if (available.y < -4f) {
                        showFab = false
                    } else if (available.y > 4f) {
                        showFab = true
                    }
                    return Offset.Zero
                }
            }
        }
        // Both states are remembered whatever the view mode, so switching views keeps each one's
        // own position.
        val listState = rememberLazyListState()
        val gridState = rememberLazyGridState()
        // Becomes 0L when the library is empty.
        val newestAddedAt = state.games.maxOfOrNull { it.addedAt } ?: 0L
        // Seeded with the current newest value on first composition, so opening the screen does
        // not jump.
        var seenAddedAt by remember { mutableStateOf(newestAddedAt) }
        // Jump back to the top when a newer entry was added.
        LaunchedEffect(newestAddedAt) {
            // Example: seen 100 and a game added at 200; both states scroll to 0, the add button
            // reappears, and seen becomes 200. If the newest entry is removed, seen drops without
            // scrolling.
            if (newestAddedAt > seenAddedAt) {
                listState.scrollToItem(0)
                gridState.scrollToItem(0)
                showFab = true
            }
            seenAddedAt = newestAddedAt
        }

        // nestedScroll on this Box lets scrolls from either the grid or the list reach
        // hideFabOnScroll.
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .nestedScroll(hideFabOnScroll),
        ) {
            // Branch order matters. The spinner shows only while loading with nothing to show, so
            // a refresh keeps the existing games on screen. The empty filter result is checked
            // before the empty-library view, so a search with no match does not offer to add
            // games.
            if (state.loading && state.games.isEmpty()) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            } else if (state.games.isEmpty() && !state.filter.isNullOrEmpty()) {
                Text(stringResource(365), Modifier.align(Alignment.Center), color = Muted)
            } else if (state.games.isEmpty()) {
                EmptyLibrary(onAddGames, platformArt(platform), Modifier.align(Alignment.Center))
            } else if (viewMode == ViewMode.CARTRIDGES) {
                // Adaptive(150.dp) fits as many columns of at least 150dp as the width allows. For
                // example, 668dp of inner width gives four columns, since five would need 814dp
                // with the 16dp gaps.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(150.dp),
                    state = gridState,
                    contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, listBottomPadding),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Keying by path lets per-item state, such as the open menu and the loaded
                    // cover, follow its entry when the list reorders.
                    items(state.games, key = { it.rom.path.toString() }) { entry ->
                        val key = entry.rom.path.toString()
                        // The onSelect lambda ignores its GameFile argument and selects by the
                        // captured key.
                        GameMenuHost(entry.rom, onOpen, { startSelection(key) }, onRemoveGame) { openMenu ->
                        Box(
                            Modifier.combinedClickable(
                                onClick = {
                                    if (selectionMode) {
                                        // Membership is tested against the pruned set, but the
                                        // change is written to selectedKeys. In selection mode a
                                        // click toggles the entry; otherwise it runs onItemAction
                                        // for highlighted keys or onOpen for all others.
                                        selectedKeys = if (key in selected) selectedKeys - key else selectedKeys + key
                                    } else if (key in highlightedKeys && onItemAction != null) {
                                        onItemAction(entry.rom)
                                    } else {
                                        onOpen(entry.rom)
                                    }
                                },
                                onLongClick = openMenu,
                            ),
                        ) {
                            Column {
                                // The cover is reloaded when the cover file or coverReloadKey
                                // changes.
                                GameCover(
                                    gameTitle(entry.rom),
                                    rememberCover(coverFile(entry.rom), coverReloadKey),
                                    Modifier.fillMaxWidth(),
                                )
                                // The title is cut at two lines without an ellipsis, unlike the
                                // list row.
                                Text(gameTitle(entry.rom), Modifier.padding(top = 6.dp), color = Ink, maxLines = 2)
                            }
                            if (selectionMode) {
                                // The mark is overlaid on the card's top end only while selecting.
                                SelectionMark(key in selected, Modifier.align(Alignment.TopEnd))
                            }
                        }
                        }
                    }
                }
            } else {
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(top = 8.dp, bottom = listBottomPadding),
                ) {
                    items(state.games, key = { it.rom.path.toString() }) { entry ->
                        val key = entry.rom.path.toString()
                        // Long click and the row's menu button both receive the same openMenu, so
                        // they open one shared menu.
                        GameMenuHost(entry.rom, onOpen, { startSelection(key) }, onRemoveGame) { openMenu ->
                            GameRowContent(
                                onClick = {
                                    if (selectionMode) {
                                        selectedKeys = if (key in selected) selectedKeys - key else selectedKeys + key
                                    } else if (key in highlightedKeys && onItemAction != null) {
                                        onItemAction(entry.rom)
                                    } else {
                                        onOpen(entry.rom)
                                    }
                                },
                                onLongClick = openMenu,
                                item = entry,
                                cover = rememberCover(coverFile(entry.rom), coverReloadKey),
                                showMark = selectionMode,
                                selected = key in selected,
                                onMenu = openMenu,
                                showCloud = key in highlightedKeys,
                            )
                        }
                    }
                }
            }

            // The qualified name picks the plain top-level overload rather than the ColumnScope
            // extension that the enclosing Column's receiver would otherwise make eligible. The
            // button is hidden while the library is empty, where EmptyLibrary has its own add
            // button, during selection, and after a downward scroll.
            androidx.compose.animation.AnimatedVisibility(
                visible = showFab && state.games.isNotEmpty() && !selectionMode,
                modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
                enter = slideInVertically { it } + fadeIn(),
                exit = slideOutVertically { it } + fadeOut(),
            ) {
                // Resolved here because the semantics block is not composable.
                val description = stringResource(377)
                FloatingActionButton(
                    onClick = onAddGames,
                    modifier = Modifier.semantics { contentDescription = description },
                    containerColor = Accent,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                ) {
                    Icon(Icons.Default.Add, contentDescription = null)
                }
            }

            // This bar takes the add button's place during selection. It is disabled with nothing
            // selected, though the effect above usually leaves selection mode first.
            androidx.compose.animation.AnimatedVisibility(
                visible = selectionMode,
                modifier = Modifier.align(Alignment.BottomCenter).padding(20.dp),
                enter = slideInVertically { it } + fadeIn(),
                exit = slideOutVertically { it } + fadeOut(),
            ) {
                Button(
                    onClick = { confirmDelete = true }, enabled = selected.isNotEmpty(),
                    shape = RoundedCornerShape(28.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AppTheme.colors.accent,
                        contentColor = Color.White
                    ),
                    contentPadding = PaddingValues(horizontal = 28.dp, vertical = 14.dp)
                ) {
                    Text(
                        pluralStringResource(3, selected.size, selected.size),
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            // Drawn last in the Box, so the dimmed overlay covers the list and both floating
            // buttons.
            if (importing) {
                Box(
                    Modifier.fillMaxSize().background(Color(0x66000000)),
                    contentAlignment = Alignment.Center,
                ) {
                    Surface(shape = RoundedCornerShape(16.dp), color = AppTheme.colors.surface) {
                        CircularProgressIndicator(Modifier.padding(24.dp))
                    }
                }
            }
        }

        // The footer sits outside the weighted Box, so it stays visible below the scrolling
        // content.
        Text(
            stringResource(360),
            modifier = Modifier.align(Alignment.CenterHorizontally).padding(vertical = 10.dp),
            color = AppTheme.colors.faint,
            style = MaterialTheme.typography.labelSmall,
        )
        // Drawn after the footer at its own height; the weighted Box shrinks to make room.
        bottomContent()
    }
}

@Composable
private fun TopBarButton(label: String, onClick: () -> Unit) {
    // Shared by the header bars; the label is drawn as 22sp text in Ink.
    TextButton(onClick = onClick) {
        Text(label, color = Ink, fontSize = 22.sp)
    }
}

/**
 * Gives one entry its own dropdown. content receives an openMenu lambda that sets expanded, and
 * the menu, placed in the same Box, anchors to that entry. Inside lazy lists, expanded is
 * remembered per item key, so only the pressed entry opens. Each of the three items passes item to
 * onPlay, onSelect or onDelete, and the menu then closes.
 */
@Composable
private fun GameMenuHost(
    item: GameFile,
    onPlay: (GameFile) -> Unit,
    onSelect: (GameFile) -> Unit,
    onDelete: (GameFile) -> Unit,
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
                text = { Text(stringResource(361)) },
                onClick = {
                    onPlay(item)
                    expanded = false
                }
            )
            DropdownMenuItem(
                text = { Text(stringResource(363)) },
                onClick = {
                    onSelect(item)
                    expanded = false
                }
            )
            DropdownMenuItem(
                text = { Text(stringResource(362), color = AppTheme.colors.danger) },
                onClick = {
                    onDelete(item)
                    expanded = false
                }
            )
        }
    }
}

/**
 * One list entry. The whole row reacts to click and long click, and HomeScreen passes the same
 * openMenu as both onLongClick and onMenu. The trailing slot holds either the selection mark or
 * the menu button, depending on showMark.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun GameRowContent(
    onLongClick: () -> Unit,
    onClick: () -> Unit,
    item: LibraryGame,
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
        // An 84dp width at aspect ratio 1.5 gives a 56dp tall cover.
        GameCover(gameTitle(item.rom), cover, Modifier.width(84.dp).aspectRatio(1.5f))
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                gameTitle(item.rom),
                color = Ink,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.titleMedium
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The cloud mark appears only for entries the caller highlights.
                if (showCloud) { CloudMark(size = 14.dp); Spacer(Modifier.width(5.dp)) }
                Text(text = item.playedText(), color = Muted, style = MaterialTheme.typography.labelSmall)
            }
        }
        // During selection the mark replaces the menu button, though long click can still open the
        // menu.
        if (showMark) SelectionMark(selected = selected, modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp))
        else IconButton(onClick = onMenu) {
            Icon(Icons.Default.MoreVert, null, tint = Muted)
        }
    }
}

// Uppercased first letter of a word.
private fun initialLetter(value: String): String =
    value.first().toString().uppercase()

/** The cover, or while there is none a plain panel with the title's first letter. */
@Composable
private fun GameCover(title: String, cover: ImageBitmap?, modifier: Modifier) {
    // aspectRatio(1.5f) sets height to width / 1.5, so a 150dp grid cell gives a 100dp tall cover.
    // Clipping before the background keeps the panel's corners rounded, and ContentScale.Crop
    // fills the box without distortion.
    Box(
        modifier.aspectRatio(1.5f).clip(RoundedCornerShape(8.dp)).background(panelColor),
        contentAlignment = Alignment.Center,
    ) {
        if (cover != null) {
            Image(cover, title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else if (title.isNotEmpty()) {
            // initialLetter calls first(), which throws on an empty string, hence the isNotEmpty
            // guard; an empty title leaves a blank panel.
            Text(initialLetter(title), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Example: "Game.Name.gba" becomes "Game.Name"; a name with no dot is returned unchanged.
 */
private fun gameTitle(rom: GameFile): String = rom.name.substringBeforeLast(".")

/** The decoded cover of [file], read again whenever [coverReloadKey] changes; null while loading or without one. */
@Composable
private fun rememberCover(file: File?, coverReloadKey: Int): ImageBitmap? =
    produceState<ImageBitmap?>(null, file, coverReloadKey) {
        // withContext(Dispatchers.IO) keeps decoding off the UI thread. A null file sets the value
        // to null, and produceState restarts whenever the file or the key changes.
        value = file?.let { withContext(Dispatchers.IO) { CoverImageLoader(it).loadImage(this) } }
    }.value

@Composable
private fun SelectionMark(selected: Boolean, modifier: Modifier) {
    // Padding comes before size, so the 24dp circle (12dp corners on 24dp) takes 36dp of space in
    // total.
    Box(
        modifier.padding(6.dp).size(24.dp).clip(RoundedCornerShape(12.dp))
            .background(if (selected) Accent else SecondaryColor.copy(alpha = 0.6f)),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) Icon(Icons.Default.Check, null, tint = Color.White, modifier = Modifier.size(16.dp))
    }
}

@Composable
private fun CloudMark(size: androidx.compose.ui.unit.Dp) {
    // Size comes from the caller, and the image is tinted Muted to match the text beside it.
    Image(painterResource(2), null, Modifier.size(size), colorFilter = ColorFilter.tint(Muted))
}

/** "Played ..." with the time since the game last ran, or "never played". */
@Composable
private fun LibraryGame.playedText(): String {
    // The locale comes from the app's string resources, so the relative time matches the language
    // of the surrounding text.
    val locale = LocalStringResources.current.locale
    // A null lastPlayed falls back to stringResource(378).
    return lastPlayed?.let { stringResource(386, RelativeTimeFormatter.formatRelative(it, locale)) }
        ?: stringResource(378)
}

/** The empty library: the console's outline and the button that adds games. */
@Composable
private fun EmptyLibrary(onAdd: () -> Unit, art: ActionButtonState, modifier: Modifier) {
    // wrapContentSize keeps the column at its content size, so the alignment passed in by the
    // caller centres the whole group.
    Column(modifier.wrapContentSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        ConsoleOutline(art, Muted)
        Spacer(Modifier.height(16.dp))
        Text(stringResource(375), color = Ink, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        Text(stringResource(376), color = Muted, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(16.dp))
        Button(onClick = onAdd) { Text(stringResource(377)) }
    }
}

/**
 * Used as an expression without else, this when must cover every ConsoleType, so adding a new
 * console requires a branch here.
 */
private fun platformArt(platform: ConsoleType): ActionButtonState = when (platform) {
    ConsoleType.GBA -> ActionButtonState.GBA
    ConsoleType.GBC -> ActionButtonState.GBC
    ConsoleType.NES -> ActionButtonState.NES
    ConsoleType.JAR -> ActionButtonState.PHONE
}
