/*
 * Loops forever. Press, pressed move and release events become actions 0, 1 and 2, and each is
 * sent with coordinates scaled back to width and height to the session's j2meCore when one is set.
 */
package com.zendetec.desktop.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import com.zendetec.desktop.EmulatorSession
import com.zendetec.desktop.VideoOptions

// Maps pointer events on the centred, scaled game image to game pixel coordinates
internal suspend fun AwaitPointerEventScope.forwardPointerEvents(options: VideoOptions, width: Int, height: Int, session: EmulatorSession) {
    while (true) {
        val event = awaitPointerEvent()
        val action = when (event.type) {
            PointerEventType.Press -> 0
            // A move with no pointer pressed is skipped, so hovering sends nothing.
            PointerEventType.Move -> if (event.changes.any { it.pressed }) 1 else continue
            PointerEventType.Release -> 2
            else -> continue
        }

        val change = event.changes.firstOrNull() ?: continue
        val position = change.position
        val (fittedWidth, fittedHeight) = fittedImageSize(size.width, size.height, options, width, height)
        // Centring offset; for example, an 800 wide area with a 480 wide fitted image gives 160.
        val offsetX = (size.width - fittedWidth) / 2
        val offsetY = (size.height - fittedHeight) / 2

        // With offset 160, width 240 and fitted width 480, a tap at x 400 maps to 120; taps
        // outside the image are not clamped.
        val x = ((position.x - offsetX) * width / fittedWidth).toInt()
        val y = ((position.y - offsetY) * height / fittedHeight).toInt()

        session.j2meCore?.sendPointer(action, x, y)
    }
}
