/*
 * Starts the desktop app and draws its single window. main keeps one EmulatorController for the
 * life of the application composition and opens a recognised command-line file only once, after
 * the welcome screen is gone. It keeps the window's fullscreen placement in step with the
 * controller's state and sends every close request through a one-shot exit that hides the window,
 * then shuts down on a background thread. MainWindowContent reads the controller's properties on
 * each composition, picks one main screen in a fixed priority order, and layers dialogs, prompts,
 * drive status and a short notice over it. The private helpers turn library callbacks into
 * controller calls that take each GameFile's desktop value.
 */
package com.zendetec.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.zendetec.desktop.resources.LocalStringResources
import com.zendetec.desktop.resources.stringResource
import com.zendetec.desktop.ui.AppTheme
import com.zendetec.desktop.ui.BuyDialog
import com.zendetec.desktop.ui.ConsoleTabs
import com.zendetec.desktop.ui.DriveStatusUi
import com.zendetec.desktop.ui.DriveUi
import com.zendetec.desktop.ui.GameFile
import com.zendetec.desktop.ui.HomeScreen
import com.zendetec.desktop.ui.GameScreen
import com.zendetec.desktop.ui.HomeState
import com.zendetec.desktop.ui.HouseBanner
import com.zendetec.desktop.ui.KeyMappingScreen
import com.zendetec.desktop.ui.LocalFileDialogOwner
import com.zendetec.desktop.ui.LimitDialog
import com.zendetec.desktop.ui.ProDialog
import com.zendetec.desktop.ui.SettingsScreen
import com.zendetec.desktop.ui.StartupPromptUi
import com.zendetec.desktop.ui.UpdateDialog
import com.zendetec.desktop.ui.WelcomeScreen
import com.zendetec.desktop.ui.getIconIndex
import com.zendetec.desktop.ui.getWordmarkIndex
import com.zendetec.desktop.ui.fromEntry
import com.zendetec.desktop.ui.isDark
import com.zendetec.desktop.ui.PerfectBoyTheme
import com.zendetec.desktop.ui.pickFile

import java.awt.Frame
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import java.io.File

import javax.swing.SwingUtilities

import org.jetbrains.skia.Image

/**
 * Used below both as the whole window title and as the suffix after a game's name.
 */
val appName = EditionConfig.editionName

/**
 * The icon is decoded once, on first access. A missing resource makes the !! throw and bad bytes
 * make decoding throw; runCatching catches both and returns null, so the window just gets no icon.
 */
private val logoLazy = lazy {
    runCatching {
        // The resource path is resolved through EmulatorController's class, and use closes the
        // stream even when decoding throws.
        EmulatorController::class.java.getResourceAsStream(EditionConfig.icon)!!.use { stream ->
            BitmapPainter(Image.makeFromEncoded(stream.readBytes()).toComposeImageBitmap())
        }
    }.getOrNull()
}

/**
 * A getter over the lazy value, so decoding waits until the Window first reads its icon.
 */
private val logo: BitmapPainter? get() = logoLazy.value

fun main(args: Array<String>) {
    application {
        // remember keeps one controller across recompositions of the application scope, so its
        // state outlives any single frame.
        val emulatorController = remember { EmulatorController() }
        // Takes the first argument that names an existing regular file for which
        // ConsoleType.findConsole returns a console. With args "--x" and "a.gb", "--x" fails
        // isFile and a.gb is chosen if a console claims it. If no argument matches, the value is
        // null.
        val initialFile = remember {
            args.asSequence().map(::File).firstOrNull { it.isFile && ConsoleType.findConsole(it) != null }
        }
        // Opening a file given on the command line waits until the welcome screen is gone. The
        // effect reruns whenever welcome visibility changes, so it fires as soon as the screen is
        // dismissed.
        // Only once: the welcome screen comes back from the Pro chips, and the game must not reopen then.
        var initialOpened by remember { mutableStateOf(false) }
        LaunchedEffect(initialFile, emulatorController.welcomeScreenVisible) {
            if (initialFile != null && !emulatorController.welcomeScreenVisible && !initialOpened) {
                initialOpened = true
                emulatorController.openGame(initialFile)
            }
        }
        // Sets the starting floating size to 1100 by 760 dp; the effect below may change the
        // placement later.
        val windowState = rememberWindowState(width = 1100.dp, height = 760.dp)
        // True when the window's fullscreen state differs from the one wanted: the preference (F11
        // inverts it) while a game runs, windowed otherwise.
        val fullscreenMismatch = emulatorController.screen != MainTab.KEY_MAPPING &&
            (emulatorController.session != null && emulatorController.settings.general.fullScreen != emulatorController.fullscreenToggled) !=
            (windowState.placement == WindowPlacement.Fullscreen)
        // Worked case: a game runs, fullScreen is true and fullscreenToggled is false, so
        // fullscreen is wanted. With a Floating window the mismatch is true and the window goes
        // Fullscreen. The mismatch then turns false, and the effect reruns without acting. On the
        // key mapping screen the mismatch is always false, so the placement is left alone.
        LaunchedEffect(fullscreenMismatch) {
            if (fullscreenMismatch) {
                // Toggling reaches the wanted state because a mismatch means the current state is
                // the opposite one. A Maximized window counts as windowed, so it toggles to
                // Fullscreen.
                windowState.placement = if (windowState.placement == WindowPlacement.Fullscreen) {
                    WindowPlacement.Floating
                } else {
                    WindowPlacement.Fullscreen
                }
            }
        }
        // Also drives the Window's visible flag, so setting it hides the window at once.
        var exiting by remember { mutableStateOf(false) }
        // Hides the window at once and finishes the shutdown work off the UI thread.
        val requestExit: () -> Unit = {
            if (!exiting) {
                // The game is closed on the UI thread before the window is hidden and before the
                // background work starts.
                emulatorController.closeGame()
                exiting = true
                // The drive flush runs first, then controller shutdown. exitApplication is then
                // posted back to the Swing event thread instead of being called from this worker
                // thread.
                Thread({
                    emulatorController.selectedDrive.flush()
                    emulatorController.shutdown()
                    SwingUtilities.invokeLater {
                        exitApplication()
                    }
                }, "perfect-exit").start()
            }
        }
        // Lets the controller ask to quit through the same path as the close button. The exit
        // cannot be undone, because requestExit ignores later calls.
        LaunchedEffect(emulatorController.exitRequested) {
            if (emulatorController.exitRequested) {
                requestExit()
            }
        }

        // Title example: a session whose file is game.gb shows "game · " followed by appName; with
        // no session the title is appName alone.
        Window(
            onCloseRequest = requestExit,
            state = windowState,
            visible = !exiting,
            title = emulatorController.session?.game?.file?.name
                ?.substringBeforeLast('.')
                ?.let { "$it · $appName" }
                ?: appName,
            icon = logo,
            onKeyEvent = emulatorController::handleKeyEvent,
        ) {
            // Keyed on the AWT window, so the listener is attached once per window. Focus gains
            // and losses go to the controller. onDispose removes the listener so a disposed window
            // leaves nothing registered.
            DisposableEffect(window) {
                val listener = object : WindowFocusListener {
                    override fun windowGainedFocus(ev: WindowEvent?) {
                        emulatorController.onWindowFocus()
                    }

                    override fun windowLostFocus(ev: WindowEvent?) {
                        emulatorController.onWindowBlur()
                    }
                }
                window.addWindowFocusListener(listener)

                onDispose {
                    window.removeWindowFocusListener(listener)
                }
            }
            // The same Frame is handed down as the owner of file dialogs.
            MainWindowContent(emulatorController, window)
        }
    }
}

/** The window's content as [main] builds it over its controller; [window] owns the file dialogs. */
@Composable
internal fun MainWindowContent(emulatorController: EmulatorController, window: Frame?) {
    // Everything below reads strings chosen for the current console id and uses this window as the
    // file dialog owner.
    CompositionLocalProvider(
        LocalStringResources provides emulatorController.strings.forConsole(emulatorController.console.id),
        LocalFileDialogOwner provides window,
    ) {
        val dark = isDark(emulatorController.settings.appTheme)
        // The theme follows the running session's console, or the console selected in the library
        // when no game is open.
        PerfectBoyTheme(dark, emulatorController.session?.console ?: emulatorController.console) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = AppTheme.colors.background,
            ) {
                Box(modifier = Modifier.fillMaxSize()) {
                    val session = emulatorController.session
                    // Branch order is the priority. Welcome wins over everything. Key mapping
                    // shows even while a session exists. Settings shows only when no game is
                    // running. The library is the fallback.
                    when {
                        emulatorController.welcomeScreenVisible -> WelcomeScreen(
                            controller = emulatorController,
                        )
                        emulatorController.screen == MainTab.KEY_MAPPING -> KeyMappingScreen(
                            controller = emulatorController,
                            onBack = emulatorController::backFromKeyMapping,
                        )
                        session != null -> GameScreen(
                            emulatorController = emulatorController,
                            session = session,
                        )
                        emulatorController.screen == MainTab.SETTINGS -> SettingsScreen(
                            emulatorController = emulatorController,
                            onBack = emulatorController::backToLibrary,
                            onShowKeys = {
                                emulatorController.openKeyMapping()
                            },
                        )
                        else -> {
                            // Read during composition so the add-games click handler can use the
                            // title later.
                            val pickerTitle = stringResource(377)
                            Column(modifier = Modifier.fillMaxSize()) {
                                // Console tabs show only in editions with more than one console.
                                if (!EditionConfig.hasSingleConsole) {
                                    ConsoleTabs(controller = emulatorController)
                                }
                                // A null searchQuery keeps every game, while "zel" keeps a game
                                // named "Zelda" because case is ignored.
                                HomeScreen(
                                    state = HomeState(
                                        games = emulatorController.games
                                            // The search query keeps the games whose name holds it.
                                            .filter { g -> emulatorController.searchQuery?.let { g.name.contains(it, ignoreCase = true) } ?: true }
                                            .map { fromEntry(it) },
                                        filter = emulatorController.searchQuery,
                                        error = emulatorController.notice,
                                    ),
                                    viewMode = emulatorController.settings.libraryView,
                                    importing = false,
                                    gameLimit = emulatorController.freeSlotsBadge,
                                    coverFile = { item ->
                                        emulatorController.library.getCoverFile(item.desktop)
                                    },
                                    onAddGames = {
                                        emulatorController.importFiles(
                                            pickFile(window, pickerTitle, emulatorController.console.selectableExtensions, true),
                                        )
                                    },
                                    onOpen = {
                                        openItem(emulatorController, it)
                                    },
                                    onRemoveGame = {
                                        removeItem(emulatorController, it)
                                    },
                                    onDeleteGames = {
                                        removeItems(emulatorController, it)
                                    },
                                    onToggleView = {
                                        toggleView(emulatorController)
                                    },
                                    onOpenSettings = {
                                        openSettings(emulatorController)
                                    },
                                    onSearch = {
                                        emulatorController.setSearchQuery(it)
                                    },
                                    onDismissError = { emulatorController.notice = null },
                                    coverReloadKey = emulatorController.gameDataVersion,
                                    topBarExtra = {
                                        if (!emulatorController.isPro) {
                                            // The Pro button and the banner below appear only
                                            // while isPro is false.
                                            FilledTonalButton(onClick = emulatorController::openPurchase) {
                                                Text("Pro")
                                            }
                                        }
                                    },
                                    bottomContent = {
                                        if (!emulatorController.isPro) {
                                            HouseBanner(controller = emulatorController)
                                        }
                                    },
                                    titleRes = getWordmarkIndex(emulatorController.console),
                                    titleDescription = emulatorController.console.appName,
                                    logoRes = getIconIndex(emulatorController.console),
                                    platform = emulatorController.console,
                                )
                            }
                        }
                    }
                    // These overlays come after the main screen in the same Box, so they are drawn
                    // above it. Each flag is checked on its own, so several dialogs can show at
                    // once.
                    if (emulatorController.updateDialogVisible) {
                        UpdateDialog(controller = emulatorController)
                    }
                    if (emulatorController.proDialogVisible) {
                        ProDialog(controller = emulatorController)
                    }
                    if (emulatorController.buyDialogVisible) {
                        BuyDialog(controller = emulatorController)
                    }
                    if (emulatorController.limitDialogVisible) {
                        LimitDialog(controller = emulatorController)
                    }
                    // The startup prompt is shown only outside the welcome screen and only while
                    // no game is running.
                    if (!emulatorController.welcomeScreenVisible &&
                        emulatorController.session == null
                    ) {
                        StartupPromptUi(emulatorController = emulatorController)
                    }
                    if (!emulatorController.welcomeScreenVisible) {
                        // Drive UI waits for the welcome screen to close, while DriveStatusUi
                        // below is always composed.
                        DriveUi(emulatorController = emulatorController)
                    }
                    DriveStatusUi(emulatorController = emulatorController)
                    // The effect is keyed on the message text, so a new message restarts it, while
                    // the same text still showing does not.
                    emulatorController.statusMessage?.let { notice ->
                        LaunchedEffect(notice) {
                            emulatorController.dismissNotice(notice)
                        }
                        // Modifier order matters here. The outer padding lifts the pill 32 dp off
                        // the bottom edge, and the background is drawn before the inner padding,
                        // so the text sits inside the rounded shape.
                        Text(
                            text = notice,
                            color = MaterialTheme.colorScheme.inverseOnSurface,
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .padding(bottom = 32.dp)
                                .background(
                                    MaterialTheme.colorScheme.inverseSurface,
                                    RoundedCornerShape(18.dp),
                                )
                                .padding(horizontal = 18.dp, vertical = 10.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Each helper passes only the desktop value of a GameFile to the controller.
 */
private fun openItem(
    emulatorController: EmulatorController,
    gameFile: GameFile,
) {
    emulatorController.openGame(gameFile.desktop)
}

private fun removeItem(
    emulatorController: EmulatorController,
    gameFile: GameFile,
) {
    // A single removal is wrapped in a list so it goes through the same requestRemoval call as
    // multi-select deletion.
    emulatorController.requestRemoval(listOf(gameFile.desktop))
}

private fun removeItems(
    emulatorController: EmulatorController,
    items: List<GameFile>,
) {
    emulatorController.requestRemoval(items.map { it.desktop })
}

private fun toggleView(emulatorController: EmulatorController) {
    // Any view other than CARTRIDGES switches to CARTRIDGES, and CARTRIDGES switches to LIST.
    emulatorController.setViewMode(
        if (emulatorController.settings.libraryView == ViewMode.CARTRIDGES) ViewMode.LIST else ViewMode.CARTRIDGES,
    )
}

private fun openSettings(emulatorController: EmulatorController) {
    // Setting the tab alone is enough. MainWindowContent shows settings once no welcome screen,
    // key mapping or session takes priority.
    emulatorController.screen = MainTab.SETTINGS
}

private fun clearSearch(emulatorController: EmulatorController) {
    emulatorController.setSearchQuery(null)
}
