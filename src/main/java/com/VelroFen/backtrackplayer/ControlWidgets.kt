package com.VelroFen.backtrackplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs

private const val DRAG_COMMIT_INTERVAL_MS = 40L
private val CONTINUOUS_CELL_DRAG_PX_PER_STEP = 6.dp
private val MIN_CELL_BUTTON_WIDTH = 40.dp
private val MIN_CELL_CONTENT_WIDTH = 64.dp

// Trims button and content widths toward their minimums so that two buttons plus the content fit into [available].
fun flexCellWidths(available: Dp, buttonWidth: Dp, contentWidth: Dp): Pair<Dp, Dp> {
    if (available == Dp.Infinity || available == Dp.Unspecified) return buttonWidth to contentWidth
    val buttonSum = buttonWidth * 2
    // Keeps 2dp of slack, so a fit needs two buttons plus content plus 2dp.
    val totalNeeded = buttonSum + contentWidth + 2.dp
    val overflow = totalNeeded - available
    if (overflow <= 0.dp) return buttonWidth to contentWidth
    // minOf keeps a width already below the minimum from ever growing; its trim allowance becomes
    // zero.
    val floorButton = minOf(buttonWidth, MIN_CELL_BUTTON_WIDTH)
    val floorContent = minOf(contentWidth, MIN_CELL_CONTENT_WIDTH)
    val maxButtonTrim = buttonWidth - floorButton
    // Both buttons shrink by the same amount, so each takes half the overflow. With available 150,
    // button 64, content 100: overflow 80, each button trims to its 40 floor, and content trims 32
    // to 68.
    val trimmedButton = minOf(overflow / 2, maxButtonTrim)
    // Content absorbs only what the buttons could not. If both reach their floors, the result can
    // still exceed [available].
    val remaining = overflow - trimmedButton * 2
    val maxContentTrim = contentWidth - floorContent
    val trimmedContent = minOf(maxOf(remaining, 0.dp), maxContentTrim)
    return buttonWidth - trimmedButton to contentWidth - trimmedContent
}

// Scales the content down, centered, when its natural width exceeds [max].
fun Modifier.shrinkToWidth(max: Dp): Modifier = if (max == Dp.Infinity) this else layout { measurable, constraints ->
    val unbounded = measurable.measure(constraints.copy(maxWidth = Int.MAX_VALUE))
    val maxPx = max.roundToPx()
    if (unbounded.width <= maxPx) {
        layout(unbounded.width, unbounded.height) { unbounded.place(0, 0) }
    } else {
        val ratio = maxPx.toFloat() / unbounded.width
        // The reported height stays unscaled, so scaled content leaves vertical space around it.
        layout(maxPx, unbounded.height) {
            // The layer scales about its center, so a negative offset of half the excess recenters
            // it. A width of 200px with max 150 gives ratio 0.75 and offset -25, spanning 0 to
            // 150.
            unbounded.placeWithLayer((maxPx - unbounded.width) / 2, 0) { scaleX = ratio; scaleY = ratio }
        }
    }
}

@Composable
fun PlusMinusCell(
    value: Int,
    onValueChange: (Int) -> Unit,
    min: Int,
    max: Int,
    modifier: Modifier = Modifier,
    label: String = "",
    labelColor: Color = Color.Unspecified,
    unit: String = "",
    buttonWidth: Dp = 64.dp,
    contentWidth: Dp = 100.dp,
    enabled: Boolean = true,
    totalAttenuationDb: Float = 0f,
    fillWidth: Boolean = false,
    valueText: ((Int) -> String)? = null
) {
    val alpha = if (enabled) 1f else 0.4f
    // Shades from orange at 0 dB to full red at 6 dB or more of attenuation.
    val attenuationLabelColor = lerp(Color(0xFFFFA500), Color.Red, (abs(totalAttenuationDb) / 6f).coerceIn(0f, 1f))
    // Magnitudes of 0.1 dB or less count as no attenuation. Attenuated colors ignore the disabled
    // alpha.
    val isAttenuated = abs(totalAttenuationDb) > 0.1f
    val activeColor = if (isAttenuated) attenuationLabelColor else MaterialTheme.colorScheme.primary.copy(alpha = alpha)
    val activeTextColor = when {
        isAttenuated -> attenuationLabelColor
        !enabled -> labelColor.copy(alpha = alpha)
        else -> labelColor
    }
    BoxWithConstraints(modifier, propagateMinConstraints = true) {
        val sizing = remember(maxWidth, buttonWidth, contentWidth, fillWidth) {
            val (buttonW, contentW) = flexCellWidths(maxWidth, buttonWidth, contentWidth)
            Triple(buttonW, contentW, if (fillWidth) Modifier.fillMaxWidth() else Modifier.shrinkToWidth(buttonW * 2 + contentW))
        }
        VerticalPlusMinusCell(
            value = value,
            onDecrement = { onValueChange(value - 1) },
            onIncrement = { onValueChange(value + 1) },
            modifier = sizing.third,
            activeColor = activeColor,
            minusEnabled = enabled && value > min,
            plusEnabled = enabled && value < max,
            panelWidth = sizing.first,
            onContinuousChange = { newValue -> onValueChange(newValue) },
            continuousStepPx = with(LocalDensity.current) { CONTINUOUS_CELL_DRAG_PX_PER_STEP.toPx() },
            continuousMin = min,
            continuousMax = max
        ) {
            if (isAttenuated) {
                Text(text = label, style = MaterialTheme.typography.labelMedium, color = activeTextColor, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, modifier = Modifier.shrinkToWidth(sizing.second))
                Text(text = "%.1f dB".format(totalAttenuationDb), style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold, color = attenuationLabelColor, textAlign = TextAlign.Center, modifier = Modifier.shrinkToWidth(sizing.second))
            } else {
                Text(text = label, style = MaterialTheme.typography.labelMedium, color = activeTextColor, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, modifier = Modifier.shrinkToWidth(sizing.second))
                if (valueText != null) Text(text = valueText(value), style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold, color = activeColor, textAlign = TextAlign.Center, modifier = Modifier.shrinkToWidth(sizing.second)) else Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Center, modifier = Modifier.shrinkToWidth(sizing.second)) {
                    Text(text = "$value", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold, color = activeColor, textAlign = TextAlign.Center)
                    if (unit.isNotEmpty()) Text(text = " $unit", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = activeColor.copy(alpha = 0.8f), textAlign = TextAlign.Center, modifier = Modifier.padding(bottom = 5.dp))
                }
            }
        }
    }
}
