/*
 * Draws a bordered strip of adjustable bands and turns taps into value changes. A Canvas layer
 * paints guide lines, band dividers and either a smooth curve or center-anchored bars. A Row of
 * equal-width cells sits over it, and each cell has an upper click half that raises the value and
 * a lower half that lowers it, plus "+", value, label and "—" text. Each band's value is mapped
 * linearly from min at the lower guide line to max at the upper one. The composable keeps no value
 * state and only reports changes through onValueChange(index, newValue), so the caller must pass
 * updated bands for anything to move.
 */
package com.VelroFen.backtrackplayer

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ParameterGrid(
    bands: List<GridBand>,
    onValueChange: (index: Int, newValue: Int) -> Unit,
    modifier: Modifier = Modifier,
    style: GridStyle = GridStyle.SPLINE, // Standard ist Spline
    globalFontScale: Float = 1.0f,
    enabled: Boolean = true,
    customBorderColor: Color? = null,
    allowMuteOnLongClick: Boolean = false,
    height: Dp = 100.dp
) {
    // Farben dynamisch abhängig vom 'enabled' Zustand berechnen
    val primaryColor = if (enabled) {
        customBorderColor ?: MaterialTheme.colorScheme.primary
    } else {
        Color.Gray.copy(alpha = 0.4f) // Ausgegraut für deaktivierten Slot
    }
    val gridColor = if (enabled) Color(0xFF2196F3).copy(alpha = 0.2f) else Color.Gray.copy(alpha = 0.2f)

    // Sanftes Abdunkeln/Ausgrauen der Slider-Beschriftungen
    val nameColor = Color.White.copy(alpha = if (enabled) 0.9f else 0.4f)
    val valueColor = Color.White.copy(alpha = if (enabled) 0.5f else 0.3f)

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height) // Dynamische Höhe
            .border(1.dp, primaryColor, RoundedCornerShape(8.dp))
            .background(Color.Transparent, RoundedCornerShape(8.dp))
            .clip(RoundedCornerShape(8.dp))
    ) {
        // --- 1. CANVAS LAYER (Hintergrund, Linien, Balken/Kurve) ---
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height

            // Horizontale Referenzlinien
            val top = h * 0.275f
            // Min is drawn at 72.5% of the height and max at 27.5%, leaving a 45% middle range.
            // These fractions match the 0.275/0.45/0.275 weights of the label column, so the value
            // text sits between the two guide lines.
            val bottom = h * 0.725f
            val center = h * 0.5f
            drawLine(gridColor.copy(alpha = 0.1f), Offset(0f, center), Offset(w, center), 1.dp.toPx()) // Mittellinie
            drawLine(gridColor, Offset(0f, top), Offset(w, top), 1.dp.toPx())
            drawLine(gridColor, Offset(0f, bottom), Offset(w, bottom), 1.dp.toPx())

            // Every band gets an equal horizontal slice. For example, w = 400 with 4 bands gives
            // 100px slices and dividers at 100, 200 and 300.
            val bandWidth = w / bands.size
            for (i in 1 until bands.size) {
                drawLine(gridColor, Offset(i * bandWidth, 0f), Offset(i * bandWidth, h), 1.dp.toPx())
            }

            // An empty list falls through to the bar branch, whose loop then draws nothing.
            if (style == GridStyle.SPLINE && bands.isNotEmpty()) {
                val splinePath = Path()
                val points = mutableListOf<Offset>()

                // Spline-Pfad berechnen
                val startNormalized = (bands[0].value - bands[0].min).toFloat() / (bands[0].max - bands[0].min)
                val startY = bottom - (startNormalized * (bottom - top))
                points.add(Offset(-bandWidth * 0.5f, startY))

                bands.forEachIndexed { index, band ->
                    val normalized = (band.value - band.min).toFloat() / (band.max - band.min)
                    val y = bottom - (normalized * (bottom - top))
                    points.add(Offset(index * bandWidth + (bandWidth * 0.5f), y))
                }

                val endNormalized = (bands.last().value - bands.last().min).toFloat() / (bands.last().max - bands.last().min)
                val endY = bottom - (endNormalized * (bottom - top))
                // A mirrored phantom point half a band past the right edge repeats the last band's
                // height. The part beyond the edge is cut off by the Box clip.
                points.add(Offset(w + (bandWidth * 0.5f), endY))

                if (points.size >= 2) {
                    splinePath.moveTo(points[0].x, points[0].y)
                    for (i in 0 until points.size - 1) {
                        val p1 = points[i]
                        val p2 = points[i + 1]
                        // Both control points sit at the horizontal midpoint, the first at p1's
                        // height and the second at p2's. The curve therefore leaves and reaches
                        // every point with a flat tangent and never rises above or drops below its
                        // two neighbours.
                        splinePath.cubicTo(
                            p1.x + (p2.x - p1.x) * 0.5f, p1.y,
                            p1.x + (p2.x - p1.x) * 0.5f, p2.y,
                            p2.x, p2.y
                        )
                    }
                }

                // Kurve zeichnen (Abblenden falls deaktiviert)
                drawPath(path = splinePath, color = Color.Gray.copy(alpha = if (enabled) 0.12f else 0.05f), style = Stroke(6.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
                // The same path is stroked twice, first 6dp wide and faint as a halo, then 2dp
                // wide and stronger as the line itself.
                drawPath(path = splinePath, color = Color.Gray.copy(alpha = if (enabled) 0.5f else 0.2f), style = Stroke(2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))

            } else {
                bands.forEachIndexed { index, band ->
                    val xPadding = bandWidth * 0.1f
                    // Each bar takes 80% of its slice, with 10% left empty on each side.
                    val barW = bandWidth * 0.8f
                    val x = (index * bandWidth) + xPadding
                    val normalized = (band.value - band.min).toFloat() / (band.max - band.min)
                    val barTop = bottom - (normalized * (bottom - top))

                    // Bars grow from the center line toward the value, upward when the value is
                    // above center and downward otherwise. Building the Rect in both orders keeps
                    // top above bottom. A value at the exact midpoint, such as 0 in a -12..12
                    // band, gives a bar of zero height.
                    val barRect = if (barTop < center) {
                        Rect(x, barTop, x + barW, center)
                    } else {
                        Rect(x, center, x + barW, barTop)
                    }

                    drawRect(color = Color.Gray.copy(alpha = if (enabled) 0.3f else 0.1f), topLeft = Offset(barRect.left, barRect.top), size = Size(barRect.right - barRect.left, barRect.bottom - barRect.top))
                    drawRect(color = Color.Gray.copy(alpha = if (enabled) 0.6f else 0.2f), topLeft = Offset(barRect.left, barRect.top), size = Size(barRect.right - barRect.left, barRect.bottom - barRect.top), style = Stroke(1.dp.toPx()))
                }
            }
        }

        // --- 2. UI LAYER (Beschriftungen und Klick-Zonen) ---
        Row(modifier = Modifier.fillMaxSize()) {
            // The cells use equal weights, so their widths match the canvas slices and the click
            // zones line up with the bars and curve points.
            bands.forEachIndexed { index, band ->
                Box(modifier = Modifier.weight(1f).fillMaxHeight()) {

                    // Untere Click-Layer
                    Column(modifier = Modifier.fillMaxSize()) {
                        // A tap raises the value by 1, capped at max, and the zone turns off once
                        // max is reached. A long click sends 0 whatever the band's range. When the
                        // grid is disabled, neither zone gets a click handler.
                        val topZoneModifier = if (enabled) {
                            Modifier.combinedClickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = ripple(bounded = true),
                                enabled = band.value < band.max,
                                onLongClick = { onValueChange(index, 0) },
                                onClick = { onValueChange(index, (band.value + 1).coerceAtMost(band.max)) }
                            )
                        } else Modifier

                        // The lower zone stays clickable while the grid is enabled, but a tap only
                        // sends a change when the value is above min. With allowMuteOnLongClick, a
                        // long click first sends min and a second long click at min sends 0; for
                        // example, with min -30 the value goes 5, then -30, then 0. Without that
                        // flag, a long click sends 0 directly.
                        val bottomZoneModifier = if (enabled) {
                            Modifier.combinedClickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = ripple(bounded = true),
                                enabled = true,
                                onLongClick = {
                                    if (allowMuteOnLongClick) {
                                        if (band.value == band.min) onValueChange(index, 0) // Vom Minimum zurück auf 0
                                        else onValueChange(index, band.min) // Auf Minimum setzen
                                    } else {
                                        onValueChange(index, 0) // Reset auf 0
                                    }
                                },
                                onClick = { if (band.value > band.min) onValueChange(index, (band.value - 1).coerceAtLeast(band.min)) }
                            )
                        } else Modifier

                        // The two click zones split the cell height 50/50. This differs from the
                        // 27.5/45/27.5 split of the text rows, so a tap on the upper half of the
                        // value text still counts as "+".
                        Box(modifier = Modifier.weight(1f).fillMaxWidth().then(topZoneModifier))
                        Box(modifier = Modifier.weight(1f).fillMaxWidth().then(bottomZoneModifier))
                    }

                    // Beschriftungsebene
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Shifts the "+" glyph 2dp upward within its row.
                        val symbolPadding = -2.dp

                        // + Symbol
                        val plusColor = if (enabled && band.value < band.max) primaryColor else Color.Gray.copy(alpha = 0.2f)
                        Box(
                            modifier = Modifier.weight(0.275f).fillMaxWidth(),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(text = "+", modifier = Modifier.offset(y = symbolPadding), color = plusColor, style = TextStyle(fontSize = (20f * globalFontScale).sp, fontWeight = FontWeight.Light, textAlign = TextAlign.Center))
                        }

                        // VALUE & NAME AREA
                        Column(modifier = Modifier.weight(0.45f).fillMaxWidth(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                            // A dB band at or below -26 is shown as "-∞" in larger, bold type.
                            // Other dB values get an explicit sign when positive, so 3 shows as
                            // "+3dB", 0 as "0dB" and -6 as "-6dB". Bands with any other unit show
                            // the plain number followed by the unit.
                            val isMutedOrGated = band.unit == "dB" && band.value <= -26

                            val valStr = when {
                                isMutedOrGated -> "-∞"
                                band.unit == "dB" -> "${if (band.value > 0) "+" else ""}${band.value}dB"
                                else -> "${band.value}${band.unit}"
                            }

                            Text(
                                text = valStr,
                                style = TextStyle(
                                    color = nameColor,
                                    fontSize = ((if (isMutedOrGated) 16f else 14f) * globalFontScale).sp, // Bei -Infinity etwas größer
                                    fontWeight = if (isMutedOrGated) FontWeight.Bold else FontWeight.Medium,
                                    textAlign = TextAlign.Center
                                )
                            )

                            Text(
                                text = band.label,
                                style = TextStyle(color = valueColor, fontSize = (9f * globalFontScale).sp, fontWeight = FontWeight.Normal, textAlign = TextAlign.Center)
                            )
                        }

                        // - Symbol
                        val minusColor = if (enabled && band.value > band.min) primaryColor else Color.Gray.copy(alpha = 0.2f)
                        // The "—" row mirrors the "+" row and turns gray at min, matching the
                        // lower zone's tap guard.
                        Box(
                            modifier = Modifier.weight(0.275f).fillMaxWidth(),
                            contentAlignment = Alignment.Center
                        ) {
                            // Uses an em dash rather than a hyphen, so the sign is about as wide
                            // as "+", and nudges it up by 1dp.
                            Text(text = "—", modifier = Modifier.offset(y = -1.dp), color = minusColor, style = TextStyle(fontSize = (18f * globalFontScale).sp, fontWeight = FontWeight.Light, textAlign = TextAlign.Center))
                        }
                    }
                }
            }
        }
    }
}
