package com.VelroFen.backtrackplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Key selector: shows the (optionally transposed) key inside a BoxWithConstraints.
@Composable
fun KeySelectCell(
    value: Int,
    onValueChange: (Int) -> Unit,
    accidental: Int,
    minor: Boolean,
    onReset: () -> Unit,
    modifier: Modifier = Modifier,
    label: String = "",
    labelColor: Color = Color.Unspecified,
    buttonWidth: Dp = 64.dp,
    contentWidth: Dp = 100.dp,
    enabled: Boolean = true,
    pitch: Int = 0,
) {
    // Only transpose when a pitch shift is active and a key is set.
    val display = if (pitch != 0 && value != 0) KeyTransposer.transpose(value, accidental, minor, pitch)
                  else Triple(value, accidental, minor)
    val naturals = listOf("A", "B", "C", "D", "E", "F", "G")
    val accidentals = listOf("", "#", "b")
    val alpha = if (enabled) 1f else 0.4f
    BoxWithConstraints(modifier, propagateMinConstraints = true) {
        keySelectCellContent(
            buttonWidth, contentWidth, alpha, enabled, value, onValueChange, onReset,
            labelColor, display, pitch, label, naturals, accidentals, this,
        )
    }
}

@Composable
private fun keySelectCellContent(
    buttonWidth: androidx.compose.ui.unit.Dp,
    contentWidth: androidx.compose.ui.unit.Dp,
    alpha: Float,
    enabled: Boolean,
    value: Int,
    onValueChange: (Int) -> Unit,
    onReset: () -> Unit,
    labelColor: androidx.compose.ui.graphics.Color,
    display: Triple<Int, Int, Boolean>,
    pitch: Int,
    label: String,
    naturals: List<String>,
    accidentals: List<String>,
    scope: BoxWithConstraintsScope,
) {
    val buttonPx = with(LocalDensity.current) { buttonWidth.toPx() }
    // Centres the fixed-width content in the available width by translating it at draw time. For
    // example, maxWidth 300px and content 200px give 50px. The offset is clamped at 0 when the
    // content is wider.
    val offsetX = with(LocalDensity.current) {
        ((scope.constraints.maxWidth) / 2f - contentWidth.toPx() / 2f).toInt().coerceAtLeast(0)
    }

    // Column: small label above, flat buttons row, plus/minus buttons row.
    Column(
        modifier = Modifier
            .graphicsLayer { translationX = offsetX.toFloat() }
            .width(contentWidth),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (label.isNotEmpty()) {
            Text(
                label,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                color = labelColor,
                maxLines = 1,
                textAlign = TextAlign.Center,
            )
        }

        // Flat buttons
        Row(horizontalArrangement = Arrangement.spacedBy(0.dp)) {
            // Columns 0 to 2 line up with the accidentals list entries "", "#" and "b". A column
            // is selected only while a key is set.
            repeat(3) { col ->
                MathButton("┣", buttonWidth,
                    enabled = enabled,
                    selected = display.first != 0 && display.second == col,
                    onClick = {
                        if (value != 0) {
                            // When pitch is shifted and the pressed accidental is already shown,
                            // it is kept as is. Otherwise KeyTransposer.newAccidental works out
                            // the new one from the shown accidental and the pressed column.
                            val newAcc = if (display.second == col && pitch != 0) col
                                        else KeyTransposer.newAccidental(display.second, col)
                            // The edit is made on the transposed display, so toC gets the pitch
                            // along with it. Only the first element of its result is passed on;
                            // the accidental and mode it returns are dropped.
                            onValueChange(
                                KeyTransposer.toC(
                                    display.first, newAcc,
                                    display.third, pitch
                                ).first
                            )
                        } else {
                            // A value of 0 means no key is set, so any press resets instead of
                            // editing.
                            onReset()
                        }
                        if (display.third) onReset()
                    })
            }
        }

        // Plus/minus (major/minor)
        Row(horizontalArrangement = Arrangement.spacedBy(0.dp)) {
            // Column 0 is major and column 1 is minor.
            repeat(2) { col ->
                MathButton("┣", buttonWidth,
                    enabled = enabled,
                    selected = display.first != 0 && display.third == (col == 1),
                    onClick = {
                        if (value != 0) {
                            // Under a pitch shift, pressing the mode already shown keeps it. Any
                            // other press flips major and minor.
                            val newMinor = if (display.third == (col == 1) && pitch != 0) col == 1
                                          else !display.third
                            onValueChange(
                                KeyTransposer.toC(
                                    display.first, display.second,
                                    newMinor, pitch
                                ).first
                            )
                        } else {
                            onReset()
                        }
                        if (!display.third && col == 1) onReset()
                    })
            }
        }
    }

    // Key boxes (natural row) — positioned absolutely.
    if (value != 0) {
        drawKeyNaturalBoxes(naturals, display.first, scope)
    }

    // Accidental boxes — only shown when pitch is active.
    if (pitch != 0 && value != 0) {
        // Accidental boxes need both a key and an active pitch shift.
        drawKeyAccidentalBoxes(accidentals, display.second, scope)
    }
}

private fun invokeIfPresent(callback: (() -> Unit)?) { callback?.invoke() }
/**
 * Steps up once, capped at max. Nothing happens when locked or already at max.
 */
private fun stepUpIfBelow(
    max: Float,
    value: androidx.compose.runtime.State<Float>,
    locked: androidx.compose.runtime.State<Boolean>,
    callback: androidx.compose.runtime.State<(Float) -> Unit>,
) { if (currentValueOf(value) < max && !isLocked(locked)) { onValueChangeOf(callback)((steppedValue(value, 1).coerceAtMost(max))) } }
/**
 * Steps down once, floored at min. Nothing happens when muted or already at min.
 */
private fun continuousMinusStep(
    min: Float,
    value: androidx.compose.runtime.State<Float>,
    muted: androidx.compose.runtime.State<Boolean>,
    callback: androidx.compose.runtime.State<(Float) -> Unit>,
) { if (currentValueOf(value) > min && !isMuted(muted)) onValueChangeOf(callback)((steppedValue(value, -1).coerceAtLeast(min))) }
/**
 * Draws only for cells after the first that are locked and not muted. A non-null brightness
 * overrides the muted alpha.
 */
private fun drawHighlight(cellIndex: Int, muted: Boolean, locked: Boolean, brightness: Float?, mutedAlpha: State<Float>, highlightColor: Color, scope: DrawScope) { if ((cellIndex > 0) && !muted && locked) { scope.drawRect(highlightColor, alpha = brightness ?: mutedAlpha.value) } }
