/*
 * Draws the running game and its in-game menu. rememberFrame polls the session's frame loop once
 * per display frame and turns its pixel buffer into a bitmap; GameScreen scales that bitmap with
 * fittedImageSize, adds LCD or CRT lines and forwards pointer events; GameMenu takes over while
 * the controller's gameMenuOpen is set. The menu switches between MainMenu and SlotsMenu through a
 * remembered view, and every action (save, load, reset, exit, settings) is a call on
 * EmulatorController.
 */
package com.zendetec.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.zendetec.desktop.EmulatorController
import com.zendetec.desktop.EmulatorSession
import com.zendetec.desktop.VideoFilter
import com.zendetec.desktop.VideoOptions
import com.zendetec.desktop.resources.LocalStringResources
import com.zendetec.desktop.resources.stringResource
import com.zendetec.emulator.SlotInfo
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.floor
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image as SkiaImage
import org.jetbrains.skia.ImageInfo

/**
 * The running game: its frames fitted into the window as the video settings say, pointer taps for
 * J2ME games, and the in-game menu while the controller holds input locked.
 */
@Composable
fun GameScreen(emulatorController: EmulatorController, session: EmulatorSession) {
    // Video settings are read on each composition, so a changed filter or scale takes effect on
    // the next redraw.
    val video = emulatorController.settings.video
    // gameMenuOpen serves as the paused flag, so closing the menu restarts the polling effect.
    val frame = rememberFrame(session, emulatorController.gameMenuOpen)
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Only a J2ME core takes pointer input, and only while the menu is closed.
        val pointer = if (session.j2meCore != null && !emulatorController.gameMenuOpen) {
            // Keyed on session and video, so the pointer handler restarts with the current size
            // settings when either changes.
            Modifier.pointerInput(session, video) {
                awaitPointerEventScope { forwardPointerEvents(video, session.width, session.height, session) }
            }
        } else {
            Modifier
        }
        // frame is state read in composition, so each new bitmap recomposes and redraws this
        // Canvas.
        Canvas(Modifier.fillMaxSize().then(pointer)) {
            // Before the first frame arrives the Canvas stays black.
            val image = frame ?: return@Canvas
            val (width, height) = fittedImageSize(size.width.toInt(), size.height.toInt(), video, session.width, session.height)
            // Centering: with stretch or a screen size above 1 the image can be larger than the
            // area, giving negative offsets that keep it centered with equal overflow on each
            // side.
            val left = (size.width - width) / 2
            val top = (size.height - height) / 2
            drawImage(
                image,
                dstOffset = IntOffset(left.toInt(), top.toInt()),
                dstSize = IntSize(width.toInt(), height.toInt()),
                filterQuality = when (video.filter) {
                    // Sharp and LCD keep hard pixel edges; LCD adds its grid below.
                    VideoFilter.SHARP, VideoFilter.LCD -> FilterQuality.None
                    VideoFilter.SMOOTH, VideoFilter.CRT -> FilterQuality.Low
                    VideoFilter.SHARP_SMOOTH -> FilterQuality.Medium
                },
            )
            // LCD draws the gaps between pixel columns and rows; CRT draws a dark line under every
            // pixel row. Both only once a game pixel is at least 3 screen pixels tall, where the
            // lines stay regular.
            val scale = height / session.height
            // scale is screen pixels per game pixel vertically: 480 over 160 rows gives 3 and
            // draws the lines, 320 over 160 gives 2 and draws none.
            if (scale >= 3 && (video.filter == VideoFilter.LCD || video.filter == VideoFilter.CRT)) {
                val shade = Color.Black.copy(alpha = 0.25f)
                for (row in 1..session.height) {
                    // Each line lies on the last screen row of a game row: with top 60 and scale
                    // 3, row 1 is at 62 and row 160 at 539, the bottom edge.
                    val y = top + row * scale - 1
                    drawLine(shade, Offset(left, y), Offset(left + width, y))
                }
                if (video.filter == VideoFilter.LCD) {
                    // Columns run 1 until width, so no line lands on the left or right border;
                    // with a width of 720 over 240 columns, column 1 sits at left + 3.
                    for (column in 1 until session.width) {
                        val x = left + column * width / session.width
                        drawLine(shade, Offset(x, top), Offset(x, top + height))
                    }
                }
            }
        }
        // Menu open: the menu replaces the open button, and pointer input is already off.
        if (emulatorController.gameMenuOpen) {
            GameMenu(emulatorController, session)
        } else {
            TextButton(
                onClick = emulatorController::openMenu,
                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)
                    // Never focused, so Tab stays a game key (fast-forward): the window hands it on.
                    .focusProperties { canFocus = false }
                    .background(Color(0x66000000), RoundedCornerShape(18.dp)),
            ) {
                Text(stringResource(248), color = Color.White)
            }
        }
    }
}

/**
 * Size of the game image inside a [width] by [height] area: the whole area when stretched,
 * otherwise the largest fit that keeps the game's aspect, in whole multiples with integer
 * scaling (never below 1x), then times the screen size setting.
 */
internal fun fittedImageSize(width: Int, height: Int, options: VideoOptions, gameWidth: Int, gameHeight: Int): Pair<Float, Float> {
    // Stretch ignores the aspect: an 800 by 600 area gives 800 by 600 times screenSize whatever
    // the game size.
    if (options.stretchToFit) return width * options.screenSize to height * options.screenSize
    val fit = min(width.toFloat() / gameWidth, height.toFloat() / gameHeight)
    // Example with a 240 by 160 game in 800 by 600: fit = min(3.33, 3.75) = 3.33; integer scaling
    // floors it to 3 for 720 by 480, otherwise 800 by 533. In a 200 by 100 area fit is 0.625,
    // floored to 0 and raised to 1, so the image stays 240 by 160 and overflows the area.
    val scale = (if (options.integerScaling) floor(fit).coerceAtLeast(1f) else fit) * options.screenSize
    return gameWidth * scale to gameHeight * scale
}

/**
 * The session's last finished frame, taken again on each display frame after the loop drew one.
 * While [paused] (the menu is open) the loop draws nothing, so no display frames are awaited.
 */
@Composable
private fun rememberFrame(session: EmulatorSession, paused: Boolean): ImageBitmap? {
    // Keyed on session, so a new game starts with no image instead of the last game's frame.
    var image by remember(session) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(session, paused) {
        // Paused: the effect ends at once and the last bitmap stays on screen.
        if (paused) return@LaunchedEffect
        // The buffers are sized once per run from the session's dimensions and reused for every
        // frame.
        val info = ImageInfo(session.width, session.height, ColorType.BGRA_8888, ColorAlphaType.OPAQUE)
        val pixels = IntArray(session.width * session.height)
        val bytes = ByteArray(pixels.size * 4)
        // -1 marks that nothing has been shown yet.
        var shown = -1L
        while (true) {
            // Suspends until the next display frame, so the loop wakes at most once per frame the
            // window draws.
            withFrameNanos { }
            val count = session.frameLoop.frameCounter.get()
            // An unchanged counter means the loop finished no frame since the last copy, so the
            // copy is skipped.
            if (count == shown) continue
            shown = count
            // Copies while holding the buffer's monitor, so the read does not interleave with
            // other code that locks the same buffer.
            synchronized(session.frameLoop.displayBuffer) { session.frameLoop.displayBuffer.copyInto(pixels) }
            // The buffer holds 0xRRGGBB pixels; little-endian ints with the alpha byte set are
            // exactly BGRA bytes.
            for (i in pixels.indices) pixels[i] = pixels[i] or 0xFF000000.toInt()
            // Example: pixel 0x123456 becomes 0xFF123456, stored as bytes 56 34 12 FF, which
            // BGRA_8888 reads as blue 0x56, green 0x34, red 0x12 and alpha 0xFF.
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(pixels)
            // Row stride is width times 4 bytes; each frame makes a new bitmap, and assigning it
            // to image recomposes GameScreen.
            image = SkiaImage.makeRaster(info, bytes, session.width * 4).toComposeImageBitmap()
        }
    }
    return image
}

/** The in-game menu over the paused game: its main list, or the save or load slots. */
@Composable
private fun GameMenu(controller: EmulatorController, session: EmulatorSession) {
    // The view goes back to the main list when the session changes.
    var view by remember(session) { mutableStateOf(Screen.MAIN) }
    var confirmExit by remember { mutableStateOf(false) }
    var confirmReset by remember { mutableStateOf(false) }
    Box(
        Modifier.fillMaxSize().background(Color(0xAA000000)),
        contentAlignment = Alignment.Center,
    ) {
        // The slot grid gets a wider surface (760 dp) than the main list (420 dp).
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = AppTheme.colors.surface,
            modifier = Modifier.widthIn(max = if (view == Screen.MAIN) 420.dp else 760.dp).padding(24.dp),
        ) {
            when (view) {
                Screen.MAIN -> MainMenu(
                    controller,
                    session,
                    onSlots = { view = it },
                    onReset = { confirmReset = true },
                    onExit = { confirmExit = true },
                )
                // Save and load share SlotsMenu, told apart by the saving flag; its back action
                // returns to the main list.
                Screen.SAVE, Screen.LOAD -> SlotsMenu(controller, session, view == Screen.SAVE) { view = Screen.MAIN }
            }
        }
    }
    // Confirming exit calls closeGame with no other step.
    if (confirmExit) {
        AlertDialog(
            onDismissRequest = { confirmExit = false },
            title = { Text(stringResource(281)) },
            confirmButton = {
                TextButton(onClick = controller::closeGame) { Text(stringResource(282), color = AppTheme.colors.accent) }
            },
            dismissButton = { TextButton(onClick = { confirmExit = false }) { Text(stringResource(23)) } },
        )
    }
    // Unlike exit, reset also closes the menu after acting.
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            title = { Text(stringResource(276)) },
            text = { Text(stringResource(283)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmReset = false
                    controller.resetGame()
                    controller.closeMenu()
                }) { Text(stringResource(276)) }
            },
            dismissButton = { TextButton(onClick = { confirmReset = false }) { Text(stringResource(23)) } },
        )
    }
}

@Composable
private fun MainMenu(
    controller: EmulatorController,
    session: EmulatorSession,
    onSlots: (Screen) -> Unit,
    onReset: () -> Unit,
    onExit: () -> Unit,
) {
    val settings = controller.settings
    Column(Modifier.verticalScroll(rememberScrollState()).padding(vertical = 16.dp)) {
        Text(
            stringResource(550),
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
            color = AppTheme.colors.ink,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
        MenuEntry(stringResource(546), onClick = controller::closeMenu)
        MenuEntry(stringResource(273)) { onSlots(Screen.SAVE) }
        MenuEntry(stringResource(274)) { onSlots(Screen.LOAD) }
        // Fast-forward is disabled where the session does not allow it, and the row click honors
        // the same flag through MenuSwitch.
        MenuSwitch(stringResource(268), controller.fastForward, session.isFastForwardAllowed) {
            controller.toggleFastForward(it)
        }
        MenuSwitch(stringResource(275), controller.cheatsEnabled) { controller.toggleCheats() }
        // Each change passes replaceSettings a copy of the old settings with one field changed.
        MenuSwitch(stringResource(39), settings.audioEnabled) { enabled ->
            controller.replaceSettings { it.copy(audioEnabled = enabled) }
        }
        // The volume slider shows only while audio is on, on Slider's default 0 to 1 range.
        if (settings.audioEnabled) {
            Slider(
                value = settings.volume,
                onValueChange = { volume -> controller.replaceSettings { it.copy(volume = volume) } },
                modifier = Modifier.padding(horizontal = 24.dp),
            )
        }
        // Reset and exit only raise flags in GameMenu, whose dialogs ask before acting.
        MenuEntry(stringResource(276), onClick = onReset)
        MenuEntry(stringResource(279), onClick = controller::openKeyMapping)
        MenuEntry(stringResource(280), color = AppTheme.colors.danger, onClick = onExit)
    }
}

@Composable
private fun MenuEntry(label: String, color: Color = AppTheme.colors.ink, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 24.dp, vertical = 12.dp),
        color = color,
        style = MaterialTheme.typography.bodyLarge,
    )
}

@Composable
private fun MenuSwitch(label: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    // The whole row toggles too, passing the inverse of checked; clickable(enabled) keeps a
    // disabled row from reacting.
    Row(
        Modifier.fillMaxWidth().clickable(enabled = enabled) { onChange(!checked) }.padding(horizontal = 24.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), color = AppTheme.colors.ink, style = MaterialTheme.typography.bodyLarge)
        Switch(checked = checked, onCheckedChange = onChange, enabled = enabled)
    }
}

/**
 * The save or load slots. Saving into an empty slot writes at once, a filled one asks first;
 * loading is offered on filled slots only and goes back to the game.
 */
@Composable
private fun SlotsMenu(controller: EmulatorController, session: EmulatorSession, saving: Boolean, onBack: () -> Unit) {
    // savedCount changes after each save only so that slots is recomputed; the remembered list
    // would otherwise keep the old state.
    var savedCount by remember { mutableIntStateOf(0) }
    var pendingSlot by remember { mutableStateOf<SlotInfo?>(null) }
    // Slots are listed again for a new session, a switch between save and load, or a completed
    // save.
    val slots = remember(session, saving, savedCount) { session.library.listSaveStates(session.game) }
    Column(Modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text(stringResource(22)) }
            Text(
                stringResource(if (saving) 290 else 291),
                color = AppTheme.colors.ink,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        Text(
            stringResource(if (saving) 292 else 293),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            color = AppTheme.colors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        LazyVerticalGrid(
            columns = GridCells.Adaptive(150.dp),
            modifier = Modifier.heightIn(max = 520.dp).padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keys are slot indexes, so each card keeps its state when the list is rebuilt.
            items(slots, key = { it.index }) { slot ->
                SlotCard(
                    label = controller.describeSlot(slot.index),
                    slot = slot,
                    ratio = session.width.toFloat() / session.height.toFloat(),
                    enabled = saving || !slot.isEmpty,
                ) {
                    // Loading closes the menu at once; saving keeps the grid open so the new
                    // thumbnail shows.
                    if (!saving) {
                        controller.loadState(slot.index)
                        controller.closeMenu()
                    } else if (slot.isEmpty) {
                        controller.saveState(slot.index)
                        savedCount++
                    } else {
                        // A filled slot waits in pendingSlot for the overwrite dialog below.
                        pendingSlot = slot
                    }
                }
            }
        }
    }
    // Confirm writes the slot, bumps savedCount to refresh the list, and closes the dialog.
    pendingSlot?.let { slot ->
        AlertDialog(
            onDismissRequest = { pendingSlot = null },
            text = { Text(stringResource(296)) },
            confirmButton = {
                TextButton(onClick = {
                    controller.saveState(slot.index)
                    savedCount++
                    pendingSlot = null
                }) { Text(stringResource(297)) }
            },
            dismissButton = { TextButton(onClick = { pendingSlot = null }) { Text(stringResource(23)) } },
        )
    }
}

/** One slot: its thumbnail at the game's aspect, its name and when it was saved. */
@Composable
private fun SlotCard(label: String, slot: SlotInfo, ratio: Float, enabled: Boolean, onClick: () -> Unit) {
    val locale = LocalStringResources.current.locale
    // Keyed on savedAt too, so a slot written again shows its new thumbnail.
    val thumbnail by produceState<ImageBitmap?>(null, slot.thumbnail, slot.savedAt) {
        // The thumbnail loads on the IO dispatcher and stays null, showing the placeholder text,
        // until it arrives or when the slot has none.
        value = slot.thumbnail?.let { withContext(Dispatchers.IO) { CoverImageLoader(it).loadImage(this) } }
    }
    Column(
        Modifier.clip(RoundedCornerShape(10.dp)).clickable(enabled = enabled, onClick = onClick).padding(6.dp),
    ) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(ratio).clip(RoundedCornerShape(6.dp)).background(AppTheme.colors.surfaceMuted),
            contentAlignment = Alignment.Center,
        ) {
            // FilterQuality.None keeps thumbnail pixels hard at any card size.
            thumbnail?.let { Image(it, label, Modifier.fillMaxSize(), contentScale = ContentScale.Fit, filterQuality = FilterQuality.None) }
                ?: Text(stringResource(298), color = AppTheme.colors.muted, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(6.dp))
        // Only the first character is title-cased, using the interface locale, so describeSlot's
        // text otherwise stays as written.
        Text(
            label.replaceFirstChar { it.titlecase(locale) },
            color = if (enabled) AppTheme.colors.ink else AppTheme.colors.muted,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
        )
        // A slot with no savedAt shows no time line.
        slot.savedAt?.let {
            Text(RelativeTimeFormatter.formatRelative(it, locale), color = AppTheme.colors.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}
