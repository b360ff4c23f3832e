/*
 * Builds Compose controls that step numbers up and down: integer cells with stacked plus and minus
 * panels, a float cell with press-and-hold repeat, a pulsing backlight and drag scrubbing, and two
 * key selectors. flexCellWidths and Modifier.shrinkToWidth are shared by the cells. The first
 * trims button and content widths to the width the parent offers. The second scales over-wide
 * content down instead of letting it spill. No cell keeps its own value: each reports a new value
 * through its callback and redraws from the value passed back in. The float cell reads its latest
 * value and callback through rememberUpdatedState, so running repeat loops and drag handlers see
 * updates without restarting, while the index-based key selector keeps a counter and a flag in
 * file-level vars.
 */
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
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.VerticalDivider
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.IntOffset
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.semantics.selected
import kotlin.comparisons.maxOf
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal const val DRAG_COMMIT_INTERVAL_MS = 40L
/**
 * Drag distance per one-unit change, held in dp despite its name; callers convert it to pixels
 * with the current density, so at density 2.5 one step is 15 px.
 */
private val CONTINUOUS_CELL_DRAG_PX_PER_STEP = 6.dp
/**
 * Floor that flexCellWidths trims a button down to, unless the requested button width is already
 * narrower.
 */
private val MIN_CELL_BUTTON_WIDTH = 40.dp
/**
 * Floor for the content area; a content width under 64 dp is never trimmed at all.
 */
private val MIN_CELL_CONTENT_WIDTH = 64.dp

// Trims button and content widths toward their minimums so that two buttons plus the content fit into [available].
fun flexCellWidths(available: Dp, buttonWidth: Dp, contentWidth: Dp): Pair<Dp, Dp> {
    // An unbounded or unspecified width gives nothing to fit into, so the requested widths come
    // back unchanged.
    if (available == Dp.Infinity || available == Dp.Unspecified) return buttonWidth to contentWidth
    val buttonSum = buttonWidth * 2
    // The extra 2 dp matches the two default 1 dp dividers that the row layouts place between the
    // buttons and the content.
    val totalNeeded = buttonSum + contentWidth + 2.dp
    val overflow = totalNeeded - available
    if (overflow <= 0.dp) return buttonWidth to contentWidth
    val floorButton = minOf(buttonWidth, MIN_CELL_BUTTON_WIDTH)
    val floorContent = minOf(contentWidth, MIN_CELL_CONTENT_WIDTH)
    val maxButtonTrim = buttonWidth - floorButton
    // Buttons absorb the overflow first, half each, but only down to their floor; the content
    // takes what is left. With 200 dp available, 64 dp buttons and 100 dp content, the overflow is
    // 30 dp and each button loses 15 dp, giving (49, 100). With 150 dp, the overflow is 80 dp, the
    // buttons stop at 40 dp after losing 24 each, and the content loses the remaining 32 dp,
    // giving (40, 68).
    val trimmedButton = minOf(overflow / 2, maxButtonTrim)
    val remaining = overflow - trimmedButton * 2
    val maxContentTrim = contentWidth - floorContent
    val trimmedContent = minOf(maxOf(remaining, 0.dp), maxContentTrim)
    // Once both floors are reached, the returned widths can still sum past available; neither part
    // is ever trimmed below its floor.
    return buttonWidth - trimmedButton to contentWidth - trimmedContent
}

// Scales the content down, centered, when its natural width exceeds [max].
fun Modifier.shrinkToWidth(max: Dp): Modifier = if (max == Dp.Infinity) this else layout { measurable, constraints ->
    val unbounded = measurable.measure(constraints.copy(maxWidth = Int.MAX_VALUE))
    // The child was measured with no width limit, so its natural width is known before deciding
    // whether to scale.
    val maxPx = max.roundToPx()
    // Content that already fits is placed at its natural size, unscaled.
    if (unbounded.width <= maxPx) {
        layout(unbounded.width, unbounded.height) { unbounded.place(0, 0) }
    } else {
        // For example, a natural width of 200 px against a 100 px limit gives a ratio of 0.5.
        val ratio = maxPx.toFloat() / unbounded.width
        layout(maxPx, unbounded.height) {
            // Placing at x = -50 centres the 200 px child on the 100 px slot, and the layer scales
            // about its centre by default, so the drawn result spans exactly 0..100; the reported
            // height stays the natural height even though drawing is scaled vertically too.
            unbounded.placeWithLayer((maxPx - unbounded.width) / 2, 0) { scaleX = ratio; scaleY = ratio }
        }
    }
}

/**
 * Integer cell built on VerticalPlusMinusCell: the plus and minus panels step the value by one,
 * and a drag on the cell reports whole values between min and max straight to onValueChange.
 * Between the panels it shows the label and the value, or the total attenuation in dB when that is
 * above 0.1 in magnitude. Widths come from flexCellWidths against the width the parent offers, and
 * each text line shrinks to the content width rather than wrapping.
 */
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
    // Disabled cells draw the primary colour and the label at 40% alpha.
    val alpha = if (enabled) 1f else 0.4f
    // The blend factor is |dB| / 6, clamped to 0..1: -3 dB sits halfway toward red, and anything
    // at or beyond 6 dB is fully red.
    val attenuationLabelColor = lerp(Color(0xFFFFA500), Color.Red, (abs(totalAttenuationDb) / 6f).coerceIn(0f, 1f))
    // Magnitudes up to 0.1 dB count as unattenuated, so the normal value stays on screen.
    val isAttenuated = abs(totalAttenuationDb) > 0.1f
    val activeColor = if (isAttenuated) attenuationLabelColor else MaterialTheme.colorScheme.primary.copy(alpha = alpha)
    // The attenuation colour wins. A disabled cell fades the label colour, falling back to
    // LocalContentColor when the label colour is Unspecified so that the alpha has a real colour
    // to apply to. Otherwise labelColor passes through, Unspecified included.
    val activeTextColor = when {
        isAttenuated -> attenuationLabelColor
        !enabled -> labelColor.takeOrElse { LocalContentColor.current }.copy(alpha = alpha)
        else -> labelColor
    }
    // propagateMinConstraints hands the parent's minimum size on to the child cell.
    BoxWithConstraints(modifier, propagateMinConstraints = true) {
        // Recomputed only when the offered width or one of the requested sizes changes. The third
        // element either stretches the cell to full width or caps it at two buttons plus content,
        // scaling it down through shrinkToWidth.
        val sizing = remember(maxWidth, buttonWidth, contentWidth, fillWidth) {
            val (buttonW, contentW) = flexCellWidths(maxWidth, buttonWidth, contentWidth)
            Triple(buttonW, contentW, if (fillWidth) Modifier.fillMaxWidth() else Modifier.shrinkToWidth(buttonW * 2 + contentW))
        }
        // Taps step exactly one from the current value, and the bounds hold because each panel is
        // disabled at its bound rather than by clamping here.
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
            // In attenuated mode the label still shows, but the value is replaced by the
            // attenuation with one decimal, so -2.5f reads "-2.5 dB".
            if (isAttenuated) {
                Text(text = label, style = MaterialTheme.typography.labelMedium, color = activeTextColor, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, modifier = Modifier.shrinkToWidth(sizing.second))
                Text(text = "%.1f dB".format(totalAttenuationDb), style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold, color = attenuationLabelColor, textAlign = TextAlign.Center, modifier = Modifier.shrinkToWidth(sizing.second))
            } else {
                Text(text = label, style = MaterialTheme.typography.labelMedium, color = activeTextColor, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, modifier = Modifier.shrinkToWidth(sizing.second))
                // A valueText formatter replaces both the number and the unit; otherwise the
                // number and an optional smaller unit sit bottom-aligned in a row.
                if (valueText != null) Text(text = valueText(value), style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold, color = activeColor, textAlign = TextAlign.Center, modifier = Modifier.shrinkToWidth(sizing.second)) else Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Center, modifier = Modifier.shrinkToWidth(sizing.second)) {
                    Text(text = "$value", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold, color = activeColor, textAlign = TextAlign.Center)
                    // The 5 dp bottom padding lifts the small unit text above the bottom edge of
                    // the large number.
                    if (unit.isNotEmpty()) Text(text = " $unit", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = activeColor.copy(alpha = 0.8f), textAlign = TextAlign.Center, modifier = Modifier.padding(bottom = 5.dp))
                }
            }
        }
    }
}

/**
 * Content of a plus-minus cell: a row with a decrement button, a centred label and an
 * increment button.
 */
@Composable
fun BoxWithConstraintsScope.PlusMinusCellContent(
    buttonWidth: Dp,
    contentWidth: Dp,
    fillWidth: Boolean,
    borderColor: Color,
    enabled: Boolean,
    value: Int,
    minValue: Int,
    onChange: (Int) -> Unit,
    maxValue: Int,
    hasCustomColor: Boolean,
    customColor: Color,
    labelColor: Color,
    label: String,
    formatter: ((Int) -> String?)?,
    unitLabel: String,
) {
    // Splits the width offered by the enclosing BoxWithConstraints into button and label widths,
    // in the same way as the other cells.
    val flexWidths = flexCellWidths(
        available    = maxWidth,
        buttonWidth  = buttonWidth,
        contentWidth = contentWidth,
    )
    val btnCellW   = flexWidths.first
    val labelCellW = flexWidths.second
    // The label may use whatever the two buttons and the 2 dp of dividers leave, but never less
    // than 24 dp; 200 dp available with 49 dp buttons leaves 100 dp.
    val labelContentMaxW =
        if (maxWidth == Dp.Infinity) Dp.Infinity
        else maxOf(maxWidth - btnCellW * 2f - 2.dp, 24.dp)
    // Border, background and clip share one 8 dp rounded shape, so the children and their press
    // indication are clipped to the rounded outline.
    Row(
        modifier = Modifier
            .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
            .border(1.dp, borderColor, RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(8.dp))
            .clip(RoundedCornerShape(8.dp)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A value below minValue is first raised to minValue. Above minValue, the action steps
        // down by one; exactly at minValue, it reports the same value again; below minValue, it
        // reports nothing. It is re-created whenever value, minValue or onChange changes, so it
        // never acts on a stale value.
        val decrementAction = remember(value, minValue, onChange) {
            {
                val newValue = value.coerceIn(minValue, Int.MAX_VALUE)
                if (newValue > minValue) {
                    onChange(newValue - 1)
                } else if (value == minValue) {
                    onChange(value)
                }
            }
        }
        // The minus box stays clickable whenever the cell is enabled, even at minValue; the lower
        // bound is handled inside decrementAction instead.
        Box(
            modifier = Modifier
                .size(btnCellW, 48.dp)
                .clickable(
                    enabled = enabled,
                    onClick = decrementAction
                ),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "-",
                style = MaterialTheme.typography.headlineMedium,
                color = when {
                    // A custom colour takes precedence over the enabled state, so with
                    // hasCustomColor the minus sign is not greyed when the cell is disabled.
                    hasCustomColor -> customColor
                    enabled && value >= minValue -> MaterialTheme.colorScheme.primary
                    else -> Color.Gray
                }
            )
        }
        VerticalDivider(modifier = Modifier.height(48.dp), color = borderColor)
        // With fillWidth, the label takes all the remaining row space through weight.
        val labelModifier = if (fillWidth) {
            Modifier.weight(1f)
        } else {
            // Limits the label to the space left beside the buttons, but never narrower than the label cell width.
            Modifier.shrinkToWidth(labelContentMaxW).widthIn(min = labelCellW)
        }
        // A long press sends Int.MAX_VALUE and a double tap sends 0, both straight to onChange
        // without passing through minValue or maxValue.
        val labelLongPress = remember(onChange) { {
            onChange(Int.MAX_VALUE)
        } }
        val onDoubleTap = remember(onChange) {
            { onChange(0) }
        }
        // combinedClickable requires an onClick; remembering the empty lambda keeps its identity
        // stable across recompositions.
        val labelAction = remember { {} }

        Box(
            modifier = labelModifier
                .combinedClickable(
                    enabled        = enabled,
                    onLongClick    = labelLongPress,
                    onDoubleClick  = onDoubleTap,
                    onClick        = labelAction,
                ),
            contentAlignment = Alignment.Center
        ) {
            // The label sits in a small 9 sp bold span, followed by the value in a 12 sp span.
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(color = labelColor, fontSize = 9.sp, fontWeight = FontWeight.Bold)) {
                        append(label)
                    }
                    append(" ")
                    withStyle(SpanStyle(
                        color    = when {
                            hasCustomColor -> customColor
                            // Unspecified lets the value span inherit the colour of the enclosing
                            // Text.
                            enabled        -> Color.Unspecified
                            else           -> Color.Gray
                        },
                        fontSize = 12.sp
                    )) {
                        // A formatter that returns null falls back to the signed default: 5 with
                        // unit "dB" gives "+5 dB", 0 gives "0 dB" and -3 gives "-3 dB".
                        append(formatter?.invoke(value) ?: "${if (value > 0) "+" else ""}$value $unitLabel")
                    }
                },
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
        VerticalDivider(modifier = Modifier.height(48.dp), color = borderColor)
        // Increment is reachable only while value < maxValue, because the box below disables its
        // click there, so value + 1 never passes maxValue.
        val incrementAction = remember(onChange, value) { {
            onChange(value + 1)
        } }
        Box(
            modifier = Modifier
                .size(btnCellW, 48.dp)
                .clickable(
                    enabled = enabled && value < maxValue,
                    onClick = incrementAction
                ),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "+",
                style = MaterialTheme.typography.headlineMedium,
                color = when {
                    hasCustomColor -> customColor
                    enabled && value < maxValue -> MaterialTheme.colorScheme.primary
                    else -> Color.Gray
                }
            )
        }
    }
}


/**
 * Float cell whose buttons, double taps and drags all move the value in whole steps, rounding the
 * current value first. Holding a button repeats steps through a LaunchedEffect driven by that
 * button's pressed state. While a button is held, both buttons show a backlight blinking at
 * pulseRateBpm, unless externalPulseAlpha supplies the backlight alpha directly. With dragToScrub,
 * the value text follows the finger and either commits each step live or commits once at drag end.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ContinuousPlusMinusCell(
    value: Float,
    onValueChange: (Float) -> Unit,
    min: Float,
    max: Float,
    modifier: Modifier = Modifier,
    label: String = "",
    labelColor: Color = Color.Unspecified,
    valueColor: Color = Color.Unspecified,
    unit: String = "",
    buttonWidth: Dp = 64.dp,
    contentWidth: Dp = 100.dp,
    onTextClick: (() -> Unit)? = null,
    onTextLongClick: (() -> Unit)? = null,
    pulseRateBpm: Int = 0,
    externalPulseAlpha: Float? = null,
    enabled: Boolean = true,
    dragToScrub: Boolean = false,
    dragPxPerStep: Dp = CONTINUOUS_CELL_DRAG_PX_PER_STEP,
    commitOnlyOnDragEnd: Boolean = false
) {
    // Each interaction source is shared by an invisible combinedClickable overlay and by
    // collectIsPressedAsState, so pressing the overlay shows up here as the pressed flag.
    val minusSource = remember { MutableInteractionSource() }
    val minusPressedState = minusSource.collectIsPressedAsState()
    val plusSource = remember { MutableInteractionSource() }
    val plusPressedState = plusSource.collectIsPressedAsState()
    // The repeat loops and the drag handler run for a long time; reading through these updated
    // states gives them the latest value and callback without restarting them.
    val currentOnValueChange = rememberUpdatedState(onValueChange)
    val currentValue = rememberUpdatedState(value)
    // Holds the value at drag start when commitOnlyOnDragEnd is set; it is null whenever no such
    // drag is active.
    val valueBeforeGesture = remember { mutableStateOf<Float?>(null) }

    // Press-and-hold repeat: one step right away, then repeated steps after 300 ms with the
    // delay shrinking by a factor of 0.85 down to 30 ms.
    LaunchedEffect(minusPressedState.value, enabled) {
        // The effect restarts whenever the pressed flag or enabled changes, so releasing the
        // button cancels the running loop at its next delay.
        if (minusPressedState.value && enabled) {
            if (currentValue.value > min) {
                // The value is rounded before stepping: 2.6 becomes 3 - 1 = 2, and the result
                // never goes below min.
                currentOnValueChange.value((currentValue.value.roundToInt() - 1).toFloat().coerceAtLeast(min))
            }
            var nextDelay = 300L
            delay(300L)
            // With the first step at 0 ms, the next steps land at 300, 600, 855 and 1071 ms as the
            // delay falls through 300, 255, 216 and 183. The loop's bound check reads the value
            // passed back in by the parent.
            while (minusPressedState.value && currentValue.value > min) {
                currentOnValueChange.value((currentValue.value.roundToInt() - 1).toFloat().coerceAtLeast(min))
                delay(nextDelay)
                nextDelay = (nextDelay * 0.85f).toLong().coerceAtLeast(30L)
            }
        }
    }
    // Mirror of the minus effect, stepping up and capped at max.
    LaunchedEffect(plusPressedState.value, enabled) {
        if (plusPressedState.value && enabled) {
            if (currentValue.value < max) {
                currentOnValueChange.value((currentValue.value.roundToInt() + 1).toFloat().coerceAtMost(max))
            }
            var nextDelay = 300L
            delay(300L)
            while (plusPressedState.value && currentValue.value < max) {
                currentOnValueChange.value((currentValue.value.roundToInt() + 1).toFloat().coerceAtMost(max))
                delay(nextDelay)
                nextDelay = (nextDelay * 0.85f).toLong().coerceAtLeast(30L)
            }
        }
    }

    // Holding either button lets the blink show on both backlights.
    val anyPressed = minusPressedState.value || plusPressedState.value
    val transition = rememberInfiniteTransition(label = "cell-pulse")
    // Debounced pulse rate: starts at pulseRateBpm and only follows it after 150 ms without further changes.
    val debouncedPulseRateBpm = remember { mutableIntStateOf(pulseRateBpm) }
    // Each change of pulseRateBpm cancels the pending delay, so a rate that changes more often
    // than every 150 ms is applied only once it settles.
    LaunchedEffect(pulseRateBpm) {
        delay(150L)
        debouncedPulseRateBpm.intValue = pulseRateBpm
    }
    // One blink cycle per beat: 120 bpm gives 500 ms, and a rate of 0 or below gives a 1000 ms
    // cycle; at 1000 bpm the cycle is 60 ms and the hold ends at 30 ms.
    val blinkDuration = if (debouncedPulseRateBpm.intValue > 0) 60000 / debouncedPulseRateBpm.intValue else 1000
    // One blink per beat: hold 0.3 for up to 100 ms (at most half a beat), then fade to 0.
    val blinkAlpha = transition.animateFloat(
        initialValue = 0.3f,
        targetValue = 0.0f,
        animationSpec = infiniteRepeatable(
            animation = keyframes { durationMillis = blinkDuration; 0.3f at 0; 0.3f at 100.coerceAtMost(blinkDuration / 2); 0.0f at blinkDuration },
            repeatMode = RepeatMode.Restart
        ),
        label = "blink-alpha"
    )
    // The disabled alpha is applied through one graphics layer over the whole row, so the buttons
    // and the text fade together.
    val alphaFactor = if (enabled) 1f else 0.4f

    BoxWithConstraints(modifier = modifier, propagateMinConstraints = true) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer { this.alpha = alphaFactor },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(modifier = Modifier.size(buttonWidth)) {
                if (externalPulseAlpha != null) {
                    ButtonBacklight(externalPulseAlpha, Modifier.fillMaxSize())
                } else {
                    // Without externalPulseAlpha, the backlight stays dark unless a button is
                    // held.
                    ButtonBacklight(if (anyPressed) blinkAlpha.value else 0f, Modifier.fillMaxSize())
                }
                // Input comes from the combinedClickable laid over the Button, since a disabled
                // Button takes the touches on it. Its interaction source drives the pressed state
                // that starts the repeat effect, so onClick is empty and the Button stays disabled.
                Button(
                    onClick = {},
                    modifier = Modifier.fillMaxSize(),
                    shape = RectangleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (minusPressedState.value) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.secondaryContainer
                    ),
                    contentPadding = PaddingValues(0.dp),
                    enabled = false
                ) {
                    Text("-")
                }
                // A single tap does nothing here, because the step comes from the press through
                // minusSource. A double tap steps one down from the rounded value, floored at min.
                // A long press sends 0 without passing it through min or max.
                Box(
                    Modifier
                        .fillMaxSize()
                        .combinedClickable(
                            enabled = enabled,
                            interactionSource = minusSource,
                            indication = LocalIndication.current,
                            role = Role.Button,
                            onClick = {},
                            onDoubleClick = { onValueChange((value.roundToInt() - 1).toFloat().coerceAtLeast(min)) },
                            onLongClick = { onValueChange(0f) }
                        )
                )
            }

            // The content column uses the fixed contentWidth; this cell does not run
            // flexCellWidths.
            Column(
                modifier = Modifier.width(contentWidth),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                if (label.isNotEmpty()) {
                    Text(
                        text = label,
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (labelColor == Color.Unspecified) LocalContentColor.current else labelColor,
                        textAlign = TextAlign.Center
                    )
                }
                // Drag state is local to this column and is reset on both drag end and drag
                // cancel.
                val isDragging = remember { mutableStateOf(false) }
                val dragOffsetX = remember { mutableStateOf(0f) }
                val pxPerStepPx = with(LocalDensity.current) { dragPxPerStep.toPx() }
                // A snapshot of the latest callback, also used as a pointerInput key, so the
                // gesture handler restarts when the callback changes.
                val onValueChangeForDrag = currentOnValueChange.value
                // While dragging, the preview is the rounded value plus the rounded offset in
                // steps, clamped to the rounded bounds: value 10, 15 px per step and a 40 px
                // offset give round(2.67) = 3, so the text shows 13.
                val displayText = if (isDragging.value) {
                    val center = value.roundToInt()
                    val deltaSteps = (dragOffsetX.value / pxPerStepPx).roundToInt()
                    val displayValue = (center + deltaSteps).coerceIn(min.roundToInt(), max.roundToInt())
                    "$displayValue $unit"
                } else {
                    "${value.roundToInt()} $unit"
                }
                // The text is shifted by the drag offset so that it moves with the finger. In live
                // mode the offset drops back by each committed step, so only the leftover is
                // shown.
                val dragModifier = if (dragToScrub) {
                    Modifier.offset { IntOffset(dragOffsetX.value.roundToInt(), 0) }
                } else {
                    Modifier
                }
                Text(
                    text = displayText,
                    style = MaterialTheme.typography.bodyLarge,
                    color = if (valueColor == Color.Unspecified) LocalContentColor.current else valueColor,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Visible,
                    softWrap = false,
                    modifier = dragModifier
                        .padding(vertical = 8.dp)
                        .fillMaxWidth()
                        .then(
                            if (dragToScrub) {
                                // When scrubbing, tap handling and horizontal drag detection sit
                                // on the same text.
                                Modifier
                                    .combinedClickable(
                                        enabled = enabled,
                                        onClick = { onTextClick?.invoke() },
                                        onLongClick = { onTextLongClick?.invoke() }
                                    )
                                    .pointerInput(enabled, onValueChangeForDrag, min, max, dragToScrub, commitOnlyOnDragEnd, pxPerStepPx) {
                                        detectHorizontalDragGestures(
                                            onDragStart = {
                                                isDragging.value = true
                                                dragOffsetX.value = 0f
                                                if (commitOnlyOnDragEnd) valueBeforeGesture.value = currentValue.value
                                            },
                                            onHorizontalDrag = { change, dragAmount ->
                                                change.consume()
                                                if (enabled) {
                                                    // In live mode the offset accumulates, and as soon
                                                    // as its rounded step count changes the clamped
                                                    // value, that value is committed and the committed
                                                    // steps are subtracted in pixels. With 15 px per
                                                    // step, value 10 and a 40 px offset, 13 is sent and
                                                    // the offset becomes 40 - 45 = -5.
                                                    dragOffsetX.value += dragAmount
                                                    if (!commitOnlyOnDragEnd) {
                                                        val deltaSteps = (dragOffsetX.value / pxPerStepPx).roundToInt()
                                                        val baseline = currentValue.value.roundToInt()
                                                        val candidate = baseline + deltaSteps
                                                        val newVal = candidate.toFloat().coerceIn(min, max)
                                                        // At a bound, the clamped candidate equals the
                                                        // current value, so nothing is subtracted and the
                                                        // offset keeps growing until the finger comes back.
                                                        // A non-integer value is snapped to its nearest
                                                        // whole number on the first move, even with zero
                                                        // steps.
                                                        if (newVal != currentValue.value) {
                                                            onValueChangeForDrag(newVal)
                                                            dragOffsetX.value -= deltaSteps * pxPerStepPx
                                                        }
                                                    }
                                                }
                                            },
                                            onDragEnd = {
                                                if (commitOnlyOnDragEnd && enabled) {
                                                    // Commit mode adds the total steps to the rounded
                                                    // start value and clamps to the rounded bounds: a
                                                    // start of 10 and 95 px at 15 px per step give 6
                                                    // steps, so 16. The current value stands in when no
                                                    // start value was recorded.
                                                    val previousRounded = valueBeforeGesture.value?.roundToInt() ?: currentValue.value.roundToInt()
                                                    val deltaSteps = (dragOffsetX.value / pxPerStepPx).roundToInt()
                                                    val newInt = (previousRounded + deltaSteps).coerceIn(min.roundToInt(), max.roundToInt())
                                                    val newVal = newInt.toFloat()
                                                    // Sent even when the result equals the start value.
                                                    onValueChangeForDrag(newVal)
                                                }
                                                isDragging.value = false
                                                dragOffsetX.value = 0f
                                                valueBeforeGesture.value = null
                                            },
                                            onDragCancel = {
                                                isDragging.value = false
                                                dragOffsetX.value = 0f
                                                valueBeforeGesture.value = null
                                            }
                                        )
                                    }
                            } else {
                                // Without scrubbing, the text only forwards taps and long presses
                                // to the optional callbacks.
                                Modifier.combinedClickable(
                                    enabled = enabled,
                                    onClick = { onTextClick?.invoke() },
                                    onLongClick = { onTextLongClick?.invoke() }
                                )
                            }
                        )
                )
            }

            Box(modifier = Modifier.size(buttonWidth)) {
                if (externalPulseAlpha != null) {
                    ButtonBacklight(externalPulseAlpha, Modifier.fillMaxSize())
                } else {
                    ButtonBacklight(if (anyPressed) blinkAlpha.value else 0f, Modifier.fillMaxSize())
                }
                Button(
                    onClick = {},
                    modifier = Modifier.fillMaxSize(),
                    shape = RectangleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (plusPressedState.value) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.secondaryContainer
                    ),
                    contentPadding = PaddingValues(0.dp),
                    enabled = false
                ) {
                    Text("+")
                }
                // Plus overlay: a double tap steps one up from the rounded value, capped at max,
                // and a long press sends 0 as on the minus side.
                Box(
                    Modifier
                        .fillMaxSize()
                        .combinedClickable(
                            enabled = enabled,
                            interactionSource = plusSource,
                            indication = LocalIndication.current,
                            role = Role.Button,
                            onClick = {},
                            onDoubleClick = { onValueChange((value.roundToInt() + 1).toFloat().coerceAtMost(max)) },
                            onLongClick = { onValueChange(0f) }
                        )
                )
            }
        }
    }
}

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
    // Natural names are looked up by display.first - 1 and accidental names by display.second when
    // the key boxes are drawn.
    val naturals = listOf("A", "B", "C", "D", "E", "F", "G")
    val accidentals = listOf("", "#", "b")
    val alpha = if (enabled) 1f else 0.4f
    BoxWithConstraints(modifier, propagateMinConstraints = true) {
        // Passes the BoxWithConstraintsScope along so the content can read the constraints and
        // align the key boxes inside the same box.
        keySelectCellContent(
            buttonWidth, contentWidth, alpha, enabled, value, onValueChange, onReset,
            labelColor, display, pitch, label, naturals, accidentals, this,
        )
    }
}

/**
 * Draws a centred column with the label, three accidental buttons and two mode buttons, then the
 * key box columns on top. Each button converts the displayed key back through KeyTransposer.toC
 * together with pitch and reports the first element of the result as the new value. When no key is
 * set, every button only calls onReset.
 */
@Composable
private fun keySelectCellContent(
    buttonWidth: Dp,
    contentWidth: Dp,
    alpha: Float,
    enabled: Boolean,
    value: Int,
    onValueChange: (Int) -> Unit,
    onReset: () -> Unit,
    labelColor: Color,
    display: Triple<Int, Int, Boolean>,
    pitch: Int,
    label: String,
    naturals: List<String>,
    accidentals: List<String>,
    scope: BoxWithConstraintsScope,
) {
    // Half the difference between the box's maximum width and the content width, in pixels: a 300
    // px box with 250 px of content gives 25 px. It is clamped at 0, so a narrow box never shifts
    // the column left, and because it is a layer translation it moves only the drawing, not the
    // layout position.
    val offsetX = with(LocalDensity.current) {
        (scope.constraints.maxWidth / 2f - contentWidth.toPx() / 2f).toInt().coerceAtLeast(0)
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
            // One button per accidental column; it is selected when a key is set and the displayed
            // accidental equals its column.
            repeat(3) { col ->
                MathButton("┣", buttonWidth,
                    enabled = enabled,
                    selected = display.first != 0 && display.second == col,
                    onClick = {
                        if (value != 0) {
                            // Pressing the already selected column under an active pitch shift
                            // keeps that column; otherwise KeyTransposer.newAccidental derives the
                            // accidental from the current and the pressed column.
                            val newAcc = if (display.second == col && pitch != 0) col
                                        else KeyTransposer.newAccidental(display.second, col)
                            onValueChange(
                                KeyTransposer.toC(
                                    display.first, newAcc,
                                    display.third, pitch
                                ).first
                            )
                        } else {
                            // A minor display also calls onReset, after the value change.
                            onReset()
                        }
                        if (display.third) onReset()
                    })
            }
        }

        // Plus/minus (major/minor)
        Row(horizontalArrangement = Arrangement.spacedBy(0.dp)) {
            // Column 0 stands for major and column 1 for minor, matching the selected test below.
            repeat(2) { col ->
                MathButton("┣", buttonWidth,
                    enabled = enabled,
                    selected = display.first != 0 && display.third == (col == 1),
                    onClick = {
                        if (value != 0) {
                            // Pressing the already selected mode under a pitch shift keeps it; any
                            // other press flips the displayed mode.
                            val newMinor = if (display.third == (col == 1) && pitch != 0) col == 1
                                          else !display.third
                            onValueChange(
                                KeyTransposer.toC(
                                    display.first, display.second,
                                    newMinor, pitch
                                ).first
                            )
                        } else {
                            // Besides the no-key case, onReset also fires after the minor button
                            // is pressed while the display is major.
                            onReset()
                        }
                        if (!display.third && col == 1) onReset()
                    })
            }
        }
    }

    // Key boxes (natural row) — positioned absolutely.
    if (value != 0) {
        // Natural boxes are drawn only when a key is set.
        drawKeyNaturalBoxes(naturals, display.first, scope)
    }

    // Accidental boxes — only shown when pitch is active.
    if (pitch != 0 && value != 0) {
        drawKeyAccidentalBoxes(accidentals, display.second, scope)
    }
}

/**
 * Invokes the callback only when it is non-null.
 */
private fun invokeIfPresent(callback: (() -> Unit)?) { callback?.invoke() }
/**
 * Steps the rounded value up by one, capped at max, unless it is already at or above max or the
 * locked state is set; all inputs are read through State holders at call time.
 */
private fun stepUpIfBelow(
    max: Float,
    value: State<Float>,
    locked: State<Boolean>,
    callback: State<(Float) -> Unit>,
) { if (readFloatState(value) < max && !readBooleanState(locked)) { onValueChangeOf(callback)(steppedValue(value, 1).coerceAtMost(max)) } }
/**
 * The downward counterpart, floored at min and skipped while the muted state is set.
 */
private fun continuousMinusStep(
    min: Float,
    value: State<Float>,
    muted: State<Boolean>,
    callback: State<(Float) -> Unit>,
) { if (readFloatState(value) > min && !readBooleanState(muted)) onValueChangeOf(callback)(steppedValue(value, -1).coerceAtLeast(min)) }
/**
 * Fills the whole draw area with highlightColor only when cellIndex is above 0, the cell is not
 * muted and it is locked; brightness sets the alpha when given, otherwise the current mutedAlpha
 * value does.
 */
private fun drawHighlight(cellIndex: Int, muted: Boolean, locked: Boolean, brightness: Float?, mutedAlpha: State<Float>, highlightColor: Color, scope: DrawScope) { if (cellIndex > 0 && !muted && locked) { scope.drawRect(highlightColor, alpha = brightness ?: mutedAlpha.value) } }

// Key selector: a minus button, the key label and a plus button, separated by dividers.
@Composable
fun KeySelectCell(
    index: Int,
    onIndexChange: (Int) -> Unit,
    label: String,
    onSelect: () -> Unit,
    highlightColor: Color = MaterialTheme.colorScheme.primary,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) = keySelectButtonWidth.let { buttonWidth ->
    val alpha = if (enabled) KEY_SELECT_ALPHA else KEY_SELECT_DISABLED_ALPHA
    // The two symbol lists come back in order: the first is indexed by key number, the second by
    // signature.
    val (unselectedStr, selectedStr) = keySelectSignatures()
    // An index outside 0..95 throws from the list lookup.
    val key = allKeys[index]
    val colorCode = allKeyColorCodes[index]
    val keyWidth = keySelectContentWidth

    // The cell's label becomes its accessibility content description.
    BoxWithConstraints(modifier.semantics { contentDescription = label }) {
        // Button and key widths are fitted to the offered width as in the other cells.
        val (cellButtonWidth, cellContentWidth) = flexCellWidths(maxWidth, buttonWidth, keyWidth)
        // Room left for the key text once both buttons and dividers are placed
        val maxKeyWidth = if (maxWidth == Dp.Infinity) Dp.Infinity
        else maxOf(maxWidth - cellButtonWidth * 2 - 2.dp, 24.dp)

        Row(
            Modifier
                .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = alpha), RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(8.dp))
                .clip(RoundedCornerShape(8.dp)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Decrement button on the left
            Box(Modifier.size(cellButtonWidth, 48.dp)
                .clickable(enabled = enabled, onClick = {
                    if (!keySelectKeyCounterFlag) {
                        // The counter and flag are plain file-level vars rather than Compose
                        // state, so every KeySelectCell shares them and changing them triggers no
                        // recomposition. A step resets the counter to 2, and (index + 95) % 96
                        // steps back with wrap-around, so 0 goes to 95. A double tap on the key
                        // text sets the flag, a long press clears it, and a single tap counts the
                        // counter down while it is positive.
                        keySelectKeyCounter = 2
                        onIndexChange((index + 95) % 96)
                    } else {
                       // While the flag is set, a button press only counts the counter down
                       // instead of stepping, and the flag is cleared in either case.
                       keySelectKeyCounter -= 1
                    }
                    keySelectKeyCounterFlag = false
                }),
                    contentAlignment = Alignment.Center
            ) {
                Text("-", color = if (enabled) MaterialTheme.colorScheme.primary else Color.Gray,
                    style = MaterialTheme.typography.headlineMedium)
            }

            VerticalDivider(
                modifier = Modifier.height(48.dp),
                color = MaterialTheme.colorScheme.primary.copy(alpha = alpha)
            )

            // Key text in the center
            Box(modifier = Modifier
                .shrinkToWidth(maxKeyWidth)
                .widthIn(min = cellContentWidth)
                .combinedClickable(enabled = enabled,
                    onLongClick = {
                        keySelectKeyCounterFlag = false
                        onSelect()
                    },
                    onDoubleClick = {
                        keySelectKeyCounterFlag = true
                        onSelect()
                    },
                    onClick = {
                        if (keySelectKeyCounter > 0) keySelectKeyCounter -= 1
                    }
                ),
                contentAlignment = Alignment.Center
            ) {
                // Minor keys carry colour code 1, so green marks a minor key.
                val green = colorCode != 0
                val primaryAlpha = if (enabled) highlightColor else highlightColor.copy(alpha = alpha)
                val annotatedKeyText = buildAnnotatedString {
                    withStyle(SpanStyle(color = primaryAlpha, fontSize = 9.sp, fontWeight = FontWeight.Bold)) {
                        append(label)
                    }
                    // A key.first of 0 means no key, and only the label is shown.
                    if (key.first != 0) {
                        append(" ")
                        withStyle(
                            SpanStyle(
                                color = if(enabled) {
                                    if(green) Color.Green else Color.Unspecified
                                } else Color.Gray,
                                fontSize = 12.sp
                            )
                        ) {
                            // key.first 1..7 indexes the first list and key.second 0..5 the
                            // second; index 25 gives (2, 0, true), so entry 1 of the first list,
                            // entry 0 of the second and then "m".
                            append(unselectedStr[key.first - 1])
                            append(selectedStr[key.second])
                            if (key.third) {
                                append("m")
                            }
                        }
                    }
                }
                Text(
                    text = annotatedKeyText,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
            }

            VerticalDivider(
                modifier = Modifier.height(48.dp),
                color = MaterialTheme.colorScheme.primary.copy(alpha = alpha)
            )

           // Increment button on the right
            Box(Modifier.size(cellButtonWidth, 48.dp)
                .clickable(enabled = enabled, onClick = {
                    if (!keySelectKeyCounterFlag) {
                        keySelectKeyCounter = 2
                        // Steps forward with wrap-around: 95 goes to 0.
                        onIndexChange((index + 1) % 96)
                    } else {
                        keySelectKeyCounter -= 1
                    }
                    keySelectKeyCounterFlag = false
                }),
                    contentAlignment = Alignment.Center
            ) {
                Text("+", color = if (enabled) MaterialTheme.colorScheme.primary else Color.Gray,
                    style = MaterialTheme.typography.headlineMedium)
            }
        }
    }
}

/**
 * Returned as a two-element list so callers can destructure both symbol lists in order.
 */
private fun keySelectSignatures(): List<List<String>> {
    // unselected symbols, indexed by key.first - 1
    val unselectedStr = listOf("#/Bb", "x2/B", "F", "C", "G", "D", "A", "E")
    // selected symbols, indexed by key.second
    val selectedStr = listOf("#/b", "x2|B", "F", "C", "G", "D", "A", "E")
    return listOf(unselectedStr, selectedStr)
}

/**
 * A bordered, rounded 48 dp tall button with fixed text, whose width comes from the caller's
 * modifier; when disabled, its border fades to 40% alpha and its text turns grey.
 */
@Composable
fun AccidentalButton(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val alpha = if (enabled) 1f else 0.40f
    Box(
        modifier = modifier
            .height(48.dp)
            .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = alpha), RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(8.dp))
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "#/b",
            color = if (enabled) MaterialTheme.colorScheme.primary else Color.Gray,
            style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold),
        )
    }
}

/**
 * The same frame as AccidentalButton, with different text.
 */
@Composable
fun MinorButton(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val alpha = if (enabled) 1f else 0.40f
    Box(
        modifier = modifier
            .height(48.dp)
            .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = alpha), RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(8.dp))
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "min",
            color = if (enabled) MaterialTheme.colorScheme.primary else Color.Gray,
            style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold),
        )
    }
}

// Steps the key back, wrapping from 1 to 7.
internal fun keySelectPrevious(current: Int, onSelect: (Int) -> Unit) {
    // Any value of 1 or less, 0 included, wraps to 7; 3 goes to 2.
    onSelect(if (current <= 1) 7 else current - 1)
}

// Steps the key forward, wrapping from 7 (or 0) back to 1.
internal fun keySelectNext(current: Int, onSelect: (Int) -> Unit) {
    // 0 and any value of 7 or more go to 1; 6 goes to 7.
    onSelect(if (current < 7 && current != 0) current + 1 else 1)
}

private fun setIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setFloatState(state: MutableState<Float>, value: Float) {
    state.value = value
}

/**
 * State reads go through these small wrappers so the step helpers see each holder's current value
 * at call time.
 */
private fun readBooleanState(state: State<Boolean>): Boolean = state.value

private fun readFloatState(state: State<Float>): Float = state.value

private fun onValueChangeOf(state: State<(Float) -> Unit>): (Float) -> Unit = state.value

// The current value rounded to a whole number, moved by [steps].
internal fun steppedValue(value: State<Float>, steps: Int): Float = (value.value.roundToInt() + steps).toFloat()

/**
 * Requested button and content widths of the index-based key selector, before flexCellWidths trims
 * them.
 */
private val keySelectButtonWidth = 48.dp
private val keySelectContentWidth = 100.dp
/**
 * Alpha for the border and dividers when enabled; disabled cells use 0.4 for these and for the
 * highlight colour.
 */
private const val KEY_SELECT_ALPHA = 0.74f
private const val KEY_SELECT_DISABLED_ALPHA = 0.4f
// Index 0 is no key; then symbol, signature and major/minor in turn.
private val allKeys = List(96) { Triple(it / 12, it % 12 / 2, it % 2 == 1) }
// Minor keys are drawn green.
private val allKeyColorCodes = List(96) { if (allKeys[it].third) 1 else 0 }
/**
 * Shared by every index-based key selector: set to 2 on a step, counted down by taps.
 */
private var keySelectKeyCounter = 0
/**
 * Set by a double tap on the key text and cleared by a long press or by the next button press.
 */
private var keySelectKeyCounterFlag = false

// A vertical cell: + above the content, - below; a drag on it changes the value one step per
// [continuousStepPx], within [continuousMin]..[continuousMax].
@Composable
fun VerticalPlusMinusCell(
    value: Int,
    onDecrement: () -> Unit,
    onIncrement: () -> Unit,
    modifier: Modifier = Modifier,
    activeColor: Color,
    minusEnabled: Boolean,
    plusEnabled: Boolean,
    panelWidth: Dp,
    onContinuousChange: (Int) -> Unit,
    continuousStepPx: Float,
    continuousMin: Int,
    continuousMax: Int,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The value is wrapped as a float, and the callback rounds floats back to ints, so the drag
    // handler works in floats while the caller sees whole numbers; 12.6 is reported as 13.
    val currentValue = rememberUpdatedState(value.toFloat())
    val currentOnChange = rememberUpdatedState<(Float) -> Unit> { onContinuousChange(it.roundToInt()) }
    // The pixel step is converted back to dp for the drag handler.
    val stepDp = with(LocalDensity.current) { continuousStepPx.toDp() }
    // Dragging is enabled while at least one panel is enabled.
    val enabled = minusEnabled || plusEnabled
    // The pointerInput keys restart the handler when the step, the bounds or the enabled flag
    // change; the value and the callback arrive through updated states and do not restart it.
    Column(
        modifier.pointerInput(stepDp, continuousMin, continuousMax, enabled, block = continuousPlusMinusTickedDragHandler(
            stepDp, continuousMin.toFloat(), continuousMax.toFloat(), currentOnChange, currentValue, enabled)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Plus sits above the content and minus below it.
        PanelButton("+", panelWidth, activeColor, plusEnabled, onIncrement)
        content()
        PanelButton("-", panelWidth, activeColor, minusEnabled, onDecrement)
    }
}

@Composable
private fun PanelButton(text: String, width: Dp, color: Color, enabled: Boolean, onClick: () -> Unit, background: Color = Color.Transparent) {
    // A 48 dp tall box of the given width; when disabled it ignores taps and greys its text.
    Box(Modifier.size(width, 48.dp).background(background).clickable(enabled = enabled, onClick = onClick), contentAlignment = Alignment.Center) {
        Text(text, color = if (enabled) color else Color.Gray, style = MaterialTheme.typography.headlineMedium)
    }
}

/**
 * A PanelButton in the primary colour whose background lights with primaryContainer when selected.
 */
@Composable
private fun MathButton(text: String, width: Dp, enabled: Boolean, selected: Boolean, onClick: () -> Unit) =
    PanelButton(text, width, MaterialTheme.colorScheme.primary, enabled, onClick,
        if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)

// The glow behind a held or pulsing button; alpha 0 shows nothing.
@Composable
private fun ButtonBacklight(alpha: Float, modifier: Modifier) {
    // Fills the box with the primary colour at the given alpha.
    Box(modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = alpha)))
}

/**
 * Natural boxes sit at the end side, and the index is shifted down by one so key 1 lights the
 * first name and key 0 lights none.
 */
@Composable
private fun drawKeyNaturalBoxes(naturals: List<String>, selected: Int, scope: BoxWithConstraintsScope) =
    keyBoxes(naturals, selected - 1, scope, Alignment.End)

/**
 * Accidental boxes sit at the start side and are indexed directly by the displayed accidental.
 */
@Composable
private fun drawKeyAccidentalBoxes(accidentals: List<String>, selected: Int, scope: BoxWithConstraintsScope) =
    keyBoxes(accidentals, selected, scope, Alignment.Start)

// One small box per name in a column on the cell's [side]; the [selected] one is lit.
@Composable
private fun keyBoxes(names: List<String>, selected: Int, scope: BoxWithConstraintsScope, side: Alignment.Horizontal) = with(scope) {
    // The column is centred vertically at the cell's start and fills its width, so side decides
    // the horizontal alignment and the two columns end up at opposite edges.
    Column(Modifier.align(Alignment.CenterStart).fillMaxWidth(), horizontalAlignment = side) {
        // Each box reports its selected state to accessibility, merged with its text.
        names.forEachIndexed { i, name ->
            Box(Modifier.size(16.dp, 14.dp).background(if (i == selected) Color(0xFF4CAF50) else Color.Transparent)
                .semantics(mergeDescendants = true) { this.selected = i == selected }, contentAlignment = Alignment.Center) {
                // The selected name is drawn in black on its lit box; the others stay grey on a
                // transparent box.
                Text(name, fontSize = 9.sp, color = if (i == selected) Color.Black else Color.Gray)
            }
        }
    }
}
