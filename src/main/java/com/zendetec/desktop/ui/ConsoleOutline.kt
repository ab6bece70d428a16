/*
 * Draws outline icons of four devices on a Compose Canvas, with the canvas size taken from an
 * ActionButtonState. ConsoleOutline builds a ConsoleTheme holding the color and a stroke with
 * round caps and joins, then passes it to one drawing function per shape. Each drawing function
 * reads the canvas size and places its parts at fractions of width and height, so the drawing
 * scales with the size the shape supplies. All parts are drawn through small helpers that apply
 * the theme's color and stroke, so every line has the same weight.
 */
package com.zendetec.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Outline drawing of a handheld console or phone, sized by [shape].
 */
@Composable
fun ConsoleOutline(
    shape: ActionButtonState,
    color: Color,
    modifier: Modifier = Modifier,
    borderWidth: Dp = 2.dp,
) {
    // The size is added after the caller's modifier, so the width and height of the shape set the
    // drawing area.
    Canvas(modifier = modifier.size(shape.width, shape.height)) {
        // The theme is built inside the draw lambda because toPx needs the density that DrawScope
        // provides.
        val theme = ConsoleTheme(
            color,
            Stroke(width = borderWidth.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
        // Exhaustive over ActionButtonState, so a new shape must get a drawing here.
        when (shape) {
            ActionButtonState.GBA -> drawGbaConsole(theme)
            ActionButtonState.GBC -> drawGbcConsole(theme)
            ActionButtonState.NES -> drawNesConsole(theme)
            ActionButtonState.PHONE -> drawPhoneConsole(theme)
        }
    }
}

/**
 * Takes edge coordinates and turns them into an offset and size, so right must not be less than
 * left; for example, left 2 and right 98 give a width of 96.
 */
private fun DrawScope.drawRoundedRect(
    theme: ConsoleTheme,
    left: Float, top: Float, right: Float, bottom: Float,
    radius: Float,
) {
    drawRoundRect(
        theme.color,
        Offset(left, top),
        Size(right - left, bottom - top),
        CornerRadius(radius, radius),
        style = theme.stroke,
    )
}

private fun DrawScope.drawCircleOutline(theme: ConsoleTheme, cx: Float, cy: Float, radius: Float) {
    drawCircle(theme.color, radius, Offset(cx, cy), style = theme.stroke)
}

private fun DrawScope.drawStrokeLine(theme: ConsoleTheme, x1: Float, y1: Float, x2: Float, y2: Float) {
    // drawLine does not take a Stroke style, so the width and cap are copied from theme.stroke to
    // match the other outlines.
    drawLine(theme.color, Offset(x1, y1), Offset(x2, y2), theme.stroke.width, StrokeCap.Round)
}

private fun DrawScope.drawOutlinePath(theme: ConsoleTheme, path: Path) {
    drawPath(path, theme.color, style = theme.stroke)
}

/**
 * Traces the plus shape as one closed path of 12 corners, so the d-pad reads as a single outline
 * with no inner lines.
 */
private fun DrawScope.drawDpad(theme: ConsoleTheme, cx: Float, cy: Float, armLen: Float) {
    // With armLen 30, half is 15 and sixth is 5, so each arm is 10 wide and the cross spans 30 in
    // both directions.
    val half = armLen / 2f
    val sixth = armLen / 6f
    val cross = Path().apply {
        moveTo(cx - sixth, cy - half)
        lineTo(cx + sixth, cy - half)
        lineTo(cx + sixth, cy - sixth)
        lineTo(cx + half, cy - sixth)
        lineTo(cx + half, cy + sixth)
        lineTo(cx + sixth, cy + sixth)
        lineTo(cx + sixth, cy + half)
        lineTo(cx - sixth, cy + half)
        lineTo(cx - sixth, cy + sixth)
        lineTo(cx - half, cy + sixth)
        lineTo(cx - half, cy - sixth)
        lineTo(cx - sixth, cy - sixth)
        close()
    }
    drawOutlinePath(theme, cross)
}

private fun DrawScope.drawPill(theme: ConsoleTheme, cx: Float, cy: Float, width: Float, height: Float) {
    // A corner radius of height/2 makes both short ends fully round; for example, height 4.4 gives
    // radius 2.2.
    drawRoundedRect(theme, cx - width / 2f, cy - height / 2f, cx + width / 2f, cy + height / 2f, height / 2f)
}

private fun DrawScope.drawGbaConsole(theme: ConsoleTheme) {
    val w = size.width
    val h = size.height
    val sw = theme.stroke.width
    val bodyTop = h * 0.14f
    val bodyRadius = h * 0.4f
    // The body is inset by the stroke width on three sides, because a stroke is centred on its
    // edge and would otherwise be clipped by the canvas.
    drawRoundedRect(theme, sw, bodyTop, w - sw, h - sw, bodyRadius)

    // Shoulder buttons as arcs just outside the rounded body corners
    val trigW = sw * 2.5f
    // This bounding box is the body's corner circle grown by trigW, so each arc is concentric with
    // its corner; the left box's centre works out to (sw + bodyRadius, bodyTop + bodyRadius).
    val arcSize = Size(2 * (bodyRadius + trigW), 2 * (bodyRadius + trigW))
    // Compose measures angles clockwise from 3 o'clock with y pointing down, so 200 to 255 degrees
    // covers the upper left and 285 to 340 the upper right.
    drawArc(
        theme.color, 200f, 55f, false,
        Offset(sw - trigW, bodyTop - trigW), arcSize,
        style = theme.stroke,
    )
    drawArc(
        theme.color, 285f, 55f, false,
        Offset(w - sw - 2 * bodyRadius - trigW, bodyTop - trigW), arcSize,
        style = theme.stroke,
    )

    drawRoundedRect(theme, w * 0.3f, h * 0.26f, w * 0.7f, h * 0.86f, 4.dp.toPx())
    drawRoundedRect(theme, w * 0.355f, h * 0.34f, w * 0.645f, h * 0.78f, 2.dp.toPx())

    drawDpad(theme, w * 0.15f, h * 0.52f, h * 0.3f)

    drawCircleOutline(theme, w * 0.865f, h * 0.45f, h * 0.075f)
    drawCircleOutline(theme, w * 0.79f, h * 0.6f, h * 0.075f)

    drawCircleOutline(theme, w * 0.215f, h * 0.8f, h * 0.022f)
    drawCircleOutline(theme, w * 0.255f, h * 0.8f, h * 0.022f)
}

private fun DrawScope.drawGbcConsole(theme: ConsoleTheme) {
    val w = size.width
    val h = size.height
    val pad = theme.stroke.width

    drawOutlinePath(
        theme,
        Path().apply {
            // RoundRect takes corners in the order top-left, top-right, bottom-right, bottom-left,
            // so only the bottom-right corner is large. drawRoundRect accepts just one radius,
            // which is why a path is used.
            addRoundRect(
                RoundRect(
                    Rect(pad, pad, w - pad, h - pad),
                    cornerRadius(w * 0.07f), cornerRadius(w * 0.07f),
                    cornerRadius(w * 0.3f), cornerRadius(w * 0.07f),
                )
            )
        },
    )

    drawOutlinePath(
        theme,
        Path().apply {
            // The screen bezel repeats the body's large bottom-right corner at a smaller scale.
            addRoundRect(
                RoundRect(
                    Rect(w * 0.12f, h * 0.07f, w * 0.88f, h * 0.46f),
                    cornerRadius(w * 0.04f), cornerRadius(w * 0.04f),
                    cornerRadius(w * 0.16f), cornerRadius(w * 0.04f),
                )
            )
        },
    )

    drawRoundedRect(theme, w * 0.25f, h * 0.12f, w * 0.75f, h * 0.4f, 2.dp.toPx())

    drawDpad(theme, w * 0.26f, h * 0.64f, w * 0.3f)
    drawCircleOutline(theme, w * 0.62f, h * 0.68f, w * 0.085f)
    drawCircleOutline(theme, w * 0.81f, h * 0.62f, w * 0.085f)

    listOf(w * 0.4f, w * 0.58f).forEach { x ->
        rotate(-25f, Offset(x, h * 0.81f)) {
            drawPill(theme, x, h * 0.81f, w * 0.14f, w * 0.044f)
        }
    }
    // Speaker grille
    val grilleX = w * 0.74f
    val grilleY = h * 0.86f
    rotate(-30f, Offset(grilleX, grilleY)) {
        repeat(4) { i ->
            val x = grilleX + (i - 1.5f) * w * 0.05f
            drawStrokeLine(theme, x, grilleY - w * 0.06f, x, grilleY + w * 0.06f)
        }
    }
}

private fun DrawScope.drawNesConsole(theme: ConsoleTheme) {
    val w = size.width
    val h = size.height
    val sw = theme.stroke.width
    val bodyTop = h * 0.2f
    // bodyH runs from bodyTop down to the bottom inset, and the parts inside the body are placed
    // as fractions of it.
    val bodyH = h - sw - bodyTop

    // Controller cable
    val cablePath = Path().apply {
        moveTo(w * 0.2f, bodyTop)
        // The cable runs from the body's top edge at 0.2w up to the inset top of the canvas at
        // 0.28w, inside the strip above bodyTop.
        cubicTo(w * 0.2f, bodyTop * 0.4f, w * 0.26f, bodyTop * 0.5f, w * 0.28f, sw)
    }
    drawOutlinePath(theme, cablePath)

    drawRoundedRect(theme, sw, bodyTop, w - sw, h - sw, 4.dp.toPx())

    val middleY = bodyTop + bodyH * 0.5f
    drawDpad(theme, w * 0.15f, middleY, bodyH * 0.55f)

    repeat(3) { i ->
        val y = bodyTop + bodyH * (0.18f + i * 0.12f)
        drawStrokeLine(theme, w * 0.34f, y, w * 0.66f, y)
    }

    listOf(w * 0.44f, w * 0.56f).forEach { cx ->
        drawPill(theme, cx, bodyTop + bodyH * 0.72f, w * 0.075f, bodyH * 0.11f)
    }

    // Each square button has side d and holds a circle of radius 0.34d, which leaves a margin of
    // 0.16d on every side.
    val d = bodyH * 0.4f
    val btnY = middleY + bodyH * 0.05f
    listOf(w * 0.73f, w * 0.885f).forEach { cx ->
        drawRoundedRect(theme, cx - d / 2f, btnY - d / 2f, cx + d / 2f, btnY + d / 2f, 3.dp.toPx())
        drawCircleOutline(theme, cx, btnY, d * 0.34f)
    }
}

private fun DrawScope.drawPhoneConsole(theme: ConsoleTheme) {
    val w = size.width
    val h = size.height
    val sw = theme.stroke.width

    drawRoundedRect(theme, sw, sw, w - sw, h - sw, w * 0.2f)

    // A short line near the top, centred between 0.4w and 0.6w.
    drawStrokeLine(theme, w * 0.4f, h * 0.055f, w * 0.6f, h * 0.055f)

    drawRoundedRect(theme, w * 0.15f, h * 0.1f, w * 0.85f, h * 0.4f, 3.dp.toPx())

    // On this row, two short lines flank a pair of concentric circles at the horizontal centre.
    val y = h * 0.475f
    drawStrokeLine(theme, w * 0.17f, y, w * 0.3f, y)
    drawStrokeLine(theme, w * 0.7f, y, w * 0.83f, y)
    drawCircleOutline(theme, w * 0.5f, y, w * 0.11f)
    drawCircleOutline(theme, w * 0.5f, y, w * 0.035f)

    // The grid has 4 rows and 3 columns. Columns are centred at 0.27, 0.50 and 0.73 of the width,
    // and rows at 0.58, 0.675, 0.77 and 0.865 of the height.
    repeat(4) { row ->
        repeat(3) { col ->
            drawPill(
                theme,
                w * (0.27f + col * 0.23f),
                h * (0.58f + row * 0.095f),
                w * 0.17f,
                h * 0.044f,
            )
        }
    }
}

/**
 * Builds a circular corner with the same x and y radius.
 */
private fun cornerRadius(value: Float): CornerRadius = CornerRadius(value, value)
