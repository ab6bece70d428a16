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
import com.zendetec.desktop.LibraryView
import com.zendetec.desktop.Platform
import com.zendetec.desktop.resources.painterResource
import com.zendetec.desktop.resources.pluralStringResource
import com.zendetec.desktop.resources.stringResource
import java.io.File

private val panelColor = Color(0xFF5B5965)
private val SecondaryColor = Color(0xFF46444F)
// Bottom content padding of the game grid and list, leaving room for the floating button.
private val maxWidth = 96.dp

private val Ink: Color
    @Composable get() = AppTheme.colors.ink

private val Muted: Color
    @Composable get() = AppTheme.colors.muted

private val Accent: Color
    @Composable get() = AppTheme.colors.accent

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HomeScreen(
    state: HomeState,
    viewMode: LibraryView,
    importing: Boolean,
    itemStyle: Int,
    coverFile: (Rom) -> File?,
    onAddGames: () -> Unit,
    onOpen: (Rom) -> Unit,
    onMenu: (Rom) -> Unit,
    onDeleteGames: (List<Rom>) -> Unit,
    onToggleView: () -> Unit,
    onOpenSettings: () -> Unit,
    onDismissError: () -> Unit,
    gameLimit: Int? = null,
    highlightedKeys: Set<String> = emptySet(),
    onItemAction: ((Rom) -> Unit)? = null,
    topBarExtra: @Composable () -> Unit = {},
    bottomContent: @Composable () -> Unit = {},
    logoRes: Int = 0,
    titleRes: Int = 1,
    titleDescription: String = stringResource(20),
    platform: Platform = Platform.GBA,
) {
    // These are held with remember only, so selection is lost when HomeScreen leaves the
    // composition.
    var selectionMode by remember { mutableStateOf(false) }
    var selectedKeys by remember { mutableStateOf(emptySet<String>()) }
    var confirmDelete by remember { mutableStateOf(false) }

    // This also clears confirmDelete, so a later selection never reopens an old confirmation.
    fun exitSelection() {
        selectionMode = false
        selectedKeys = emptySet()
        confirmDelete = false
    }

    // Every entry is keyed by its ROM path as a string. Selection, highlighting and the lazy item
    // keys all rely on that key, so two entries with the same path would count as one.
    val allKeys = state.games.map { it.rom.path.toString() }.toSet()
    // Keys of entries that are gone from the library no longer count as selected.
    val selected = selectedKeys intersect allKeys

    // Leave selection mode once nothing is selected anymore.
    LaunchedEffect(selectionMode, selected.isEmpty()) {
        if (selectionMode && selected.isEmpty()) {
            exitSelection()
        }
    }

    // The dialog also needs a non-empty selection. If the selection empties while a confirmation
    // is pending, the dialog disappears, and the selection-mode effect then resets confirmDelete.
    if (confirmDelete && selected.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    onDeleteGames(state.games.map { it.rom }.filter { it.path.toString() in selected })
                    exitSelection()
                }) {
                    Text("\u2713")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) {
                    Text("\u2715")
                }
            },
            title = {
                Text(pluralStringResource(1, selected.size, selected.size))
            },
            text = {
                Text("\u26a0", color = Muted)
            },
        )
    }

    Column(Modifier.fillMaxSize()) {
        if (selectionMode) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 4.dp, top = 12.dp, end = 8.dp, bottom = 4.dp)
                    .heightIn(min = 49.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TopBarButton("\u2715", { exitSelection() })
                Text(
                    pluralStringResource(1, selected.size, selected.size),
                    modifier = Modifier.weight(1f),
                    color = Ink,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // This compares the live selection with the whole library. After a clear, the set
                // is empty, and the effect above then leaves selection mode.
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
                    // A game limit takes precedence over the empty and count texts, even when the
                    // library is empty.
                    val subtitle = if (gameLimit != null) {
                        stringResource(357, state.games.size, gameLimit)
                    } else if (state.games.isEmpty()) {
                        stringResource(358)
                    } else {
                        pluralStringResource(0, state.games.size, state.games.size)
                    }
                    Text(subtitle, color = Muted, style = MaterialTheme.typography.bodyMedium)
                }
                TopBarButton(if (viewMode == LibraryView.CARTRIDGES) "\u2630" else "\u25a6", onToggleView)
                topBarExtra()
                TopBarButton("\u2699", onOpenSettings)
            }
        }

        state.error?.let { message ->
            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                colors = CardDefaults.cardColors(containerColor = AppTheme.colors.bannerBackground),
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
                override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                    // The 4px dead zone on each side keeps tiny drags from flickering the button.
                    // A negative y means the finger moves up, which scrolls the content down.
                    if (available.y < -4f) {
                        showFab = false
                    } else if (available.y > 4f) {
                        showFab = true
                    }
                    // Nothing is consumed, so the list or grid still gets the full scroll.
                    return Offset.Zero
                }
            }
        }
        val listState = rememberLazyListState()
        val gridState = rememberLazyGridState()
        // An empty library gives 0L here.
        val newestAddedAt = state.games.maxOfOrNull { it.addedAt } ?: 0L
        // Starts at the current newest value, so the first composition never scrolls. Only later
        // additions count as new.
        var seenAddedAt by remember { mutableStateOf(newestAddedAt) }
        // Jump back to the top when a newer entry was added.
        LaunchedEffect(newestAddedAt) {
            // Only a strictly newer addedAt scrolls. Removing the newest entry lowers the value
            // and just updates seenAddedAt. Both the list and the grid are reset because either
            // one may be shown after a view toggle.
            if (newestAddedAt > seenAddedAt) {
                listState.scrollToItem(0)
                gridState.scrollToItem(0)
                showFab = true
            }
            seenAddedAt = newestAddedAt
        }

        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .nestedScroll(hideFabOnScroll),
        ) {
            // The spinner shows only while nothing is loaded yet. A reload over existing games
            // keeps the grid or list visible.
            if (state.loading && state.games.isEmpty()) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            } else if (state.games.isEmpty()) {
                // The empty state brings its own add action, which is why the floating button
                // below also requires games.
                EmptyLibrary(onAddGames, platformArt(platform), Modifier.align(Alignment.Center))
            } else if (viewMode == LibraryView.CARTRIDGES) {
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(150.dp),
                    state = gridState,
                    contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, maxWidth),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Lazy grid and list keys must be unique, so ROM paths in state.games must not
                    // repeat. Stable keys also keep each cover's remembered state with its entry
                    // when the order changes.
                    items(state.games, key = { it.rom.path.toString() }) { entry ->
                        val key = entry.rom.path.toString()
                        Box(
                            Modifier.combinedClickable(
                                onClick = {
                                    if (selectionMode) {
                                        // The toggle works on selectedKeys, not on the intersected
                                        // view, so other stored keys are left as they are.
                                        selectedKeys = if (key in selected) selectedKeys - key else selectedKeys + key
                                    } else if (key in highlightedKeys && onItemAction != null) {
                                        onItemAction(entry.rom)
                                    } else {
                                        onOpen(entry.rom)
                                    }
                                },
                                onLongClick = { onMenu(entry.rom) },
                            ),
                        ) {
                            GameCover(
                                gameTitle(entry.rom),
                                rememberCover(coverFile(entry.rom), itemStyle),
                                Modifier.fillMaxWidth(),
                            )
                            if (selectionMode) {
                                SelectionMark(key in selected, Modifier.align(Alignment.TopEnd))
                            }
                        }
                    }
                }
            } else {
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(top = 8.dp, bottom = maxWidth),
                ) {
                    items(state.games, key = { it.rom.path.toString() }) { entry ->
                        val key = entry.rom.path.toString()
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .combinedClickable(
                                    onClick = {
                                        if (selectionMode) {
                                            // This follows the same click rules as the grid above.
                                            // The two branches must stay in step.
                                            selectedKeys = if (key in selected) selectedKeys - key else selectedKeys + key
                                        } else if (key in highlightedKeys && onItemAction != null) {
                                            onItemAction(entry.rom)
                                        } else {
                                            onOpen(entry.rom)
                                        }
                                    },
                                    onLongClick = { onMenu(entry.rom) },
                                ),
                        ) {
                            GameCover(
                                gameTitle(entry.rom),
                                rememberCover(coverFile(entry.rom), itemStyle),
                                Modifier.fillMaxWidth(),
                            )
                            if (selectionMode) {
                                // In list rows the mark sits at the vertical center. In grid cells
                                // it sits at the top end of the cover.
                                SelectionMark(key in selected, Modifier.align(Alignment.CenterEnd))
                            }
                        }
                    }
                }
            }

            // The button hides during selection so it does not overlap the delete button, which
            // uses the same bottom area.
            AnimatedVisibility(
                visible = showFab && state.games.isNotEmpty() && !selectionMode,
                modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
                enter = slideInVertically { it } + fadeIn(),
                exit = slideOutVertically { it } + fadeOut(),
            ) {
                FloatingActionButton(onClick = onAddGames) {
                    Text("+")
                }
            }

            AnimatedVisibility(
                visible = selectionMode,
                modifier = Modifier.align(Alignment.BottomCenter).padding(20.dp),
                enter = slideInVertically { it } + fadeIn(),
                exit = slideOutVertically { it } + fadeOut(),
            ) {
                // The button stays visible but disabled for an empty selection, for the short time
                // before the effect exits selection mode.
                Button(onClick = { confirmDelete = true }, enabled = selected.isNotEmpty()) {
                    Text(pluralStringResource(1, selected.size, selected.size))
                }
            }

            // This is drawn last in the Box, so the dimmed layer lies over the grid, the list and
            // both buttons.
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

        Text(
            stringResource(360),
            modifier = Modifier.align(Alignment.CenterHorizontally).padding(vertical = 10.dp),
            color = AppTheme.colors.faint,
            style = MaterialTheme.typography.labelSmall,
        )
        bottomContent()
    }
}
