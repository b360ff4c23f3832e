package com.VelroFen.backtrackplayer

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.VelroFen.backtrackplayer.widgets.R
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

// Rotation of the text grid around the canvas center, in degrees.
private const val TEXTURE_ANGLE_DEGREES = -18f

/**
 * Dark background: a radial gradient field plus a rotated, repeating grid of
 * the brand text itself, drawn with an embossed look (dark shadow below-right,
 * faint highlight above-left, gradient-filled face).
 */
@Composable
fun EmbossedBrandBackground(
    modifier: Modifier = Modifier,
    text: String = "BACK TRACK PLAYER"
) {
    val measurer = rememberTextMeasurer()
    // Remembered so recompositions reuse one FontFamily instance instead of building a new one
    // each time.
    val family = remember { FontFamily(Font(R.font.michroma_regular)) }

    Box(
        modifier = modifier.drawWithCache {
            drawEmbossedBrand(family, measurer, text)
        }
    )
}

/**
 * Runs inside drawWithCache, so text measuring and brush setup repeat only when the size or read
 * state changes, not on every frame.
 */
private fun CacheDrawScope.drawEmbossedBrand(
    family: FontFamily,
    measurer: TextMeasurer,
    text: String
): DrawResult {
    val w = size.width
    val h = size.height
    val cx = w / 2f
    val cy = h / 2f
    // The grid spans the canvas diagonal so it still covers every corner after rotation; a
    // 1080x1920 canvas gives about 2203.
    val maxRadius = hypot(w, h)

    // Dark field, lightest at the center and fading to near-black outward.
    val base = Brush.radialGradient(
        colors = listOf(
            Color(0xFF272A2F),
            Color(0xFF16181B),
            Color(0xFF0A0B0D)
        ),
        center = Offset(cx, cy),
        radius = maxRadius * 0.6f
    )

    val baseStyle = TextStyle(
        fontFamily = family,
        fontSize = 16.dp.toSp(),
        fontStyle = FontStyle.Italic,
        letterSpacing = 1.5.dp.toSp()
    )

    val measured = measurer.measure(text, baseStyle, softWrap = false, maxLines = 1)
    val textW = measured.size.width.toFloat()
    val textH = measured.size.height.toFloat()

    val gapX = textH * 1.6f
    val gapY = textH * 1.3f
    val stepX = textW + gapX
    val stepY = textH + gapY
    val depthOffset = 1.2.dp.toPx()

    // Same rotation as applied to the canvas, used to find where each cell
    // ends up on screen.
    val angleRad = TEXTURE_ANGLE_DEGREES * (PI.toFloat() / 180f)
    val c = cos(angleRad)
    val s = sin(angleRad)

    return onDrawBehind {
        drawRect(brush = base)

        // Save/restore around this transform so it can't leak into anything
        // drawn afterwards.
        val prevSize = drawContext.size
        drawContext.canvas.save()
        try {
            drawContext.transform.rotate(degrees = TEXTURE_ANGLE_DEGREES, pivot = Offset(cx, cy))

            val startY = cy - maxRadius / 2f
            val endY = cy + maxRadius / 2f

            var row = 0
            var y = startY
            while (y < endY) {
                // Shift each row by a fraction of a step so the columns
                // don't line up vertically.
                var x = cx - maxRadius / 2f - stepX + (row * stepX * 0.37f) % stepX
                while (x < cx + maxRadius / 2f) {
                    // Rotate the cell's center around the pivot to get its
                    // on-screen position; cells landing outside the canvas
                    // are skipped.
                    val cellCenterX = x + textW / 2f - cx
                    val cellCenterY = y + textH / 2f - cy
                    val gridX = cx + (cellCenterX * c - cellCenterY * s)
                    val gridY = cy + (cellCenterX * s + cellCenterY * c)
                    // The one-cell margin keeps partly visible edge cells; the test uses the cell
                    // center only.
                    if (gridX > -textW && gridX < w + textW && gridY > -textH && gridY < h + textH) {
                        val pos = Offset(x, y)
                        // Order matters: shadow, then highlight, then the face on top, filled with
                        // the field gradient.
                        drawText(measured, Color.Black.copy(alpha = 0.65f), pos + Offset(depthOffset, depthOffset))
                        drawText(measured, Color.White.copy(alpha = 0.08f), pos - Offset(depthOffset, depthOffset))
                        drawText(measured, brush = base, topLeft = pos)
                    }
                    x += stepX
                }
                row++
                y += stepY
            }
        } finally {
            drawContext.canvas.restore()
            drawContext.size = prevSize
        }
    }
}
