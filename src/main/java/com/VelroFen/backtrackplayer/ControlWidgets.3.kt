package com.VelroFen.backtrackplayer

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * Drag distance per one step, converted to pixels with the current density.
 */
private val CONTINUOUS_CELL_DRAG_PX_PER_STEP = 6.dp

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
    val minusSource = remember { MutableInteractionSource() }
    val minusPressedState = minusSource.collectIsPressedAsState()
    val plusSource = remember { MutableInteractionSource() }
    val plusPressedState = plusSource.collectIsPressedAsState()
    // The repeat effects and drag lambdas outlive recompositions, so they read the latest value
    // and callback through these holders instead of restarting.
    val currentOnValueChange = rememberUpdatedState(onValueChange)
    val currentValue = rememberUpdatedState(value)
    // Only set during a drag in commit-on-end mode, and cleared on drag end or cancel.
    val valueBeforeGesture = remember { mutableStateOf<Float?>(null) }

    // Press-and-hold repeat: one step right away, then repeated steps after 300 ms with the
    // delay shrinking by a factor of 0.85 down to 30 ms.
    LaunchedEffect(minusPressedState.value, enabled) {
        if (minusPressedState.value && enabled) {
            if (currentValue.value > min) {
                // Round first, so a fractional value lands on whole numbers: 4.6 becomes 5, then
                // 4.
                currentOnValueChange.value((currentValue.value.roundToInt() - 1).toFloat().coerceAtLeast(min))
            }
            var nextDelay = 300L
            delay(300L)
            // The loop stops on release or on reaching min. Waits after the immediate step run
            // 300, 300, 255, 216, 183 ms and so on, never below 30 ms.
            while (minusPressedState.value && currentValue.value > min) {
                currentOnValueChange.value((currentValue.value.roundToInt() - 1).toFloat().coerceAtLeast(min))
                delay(nextDelay)
                nextDelay = (nextDelay * 0.85f).toLong().coerceAtLeast(30L)
            }
        }
    }
    LaunchedEffect(plusPressedState.value, enabled) {
        if (plusPressedState.value && enabled) {
            if (currentValue.value < max) {
                currentOnValueChange.value((currentValue.value.roundToInt() + 1).toFloat().coerceAtMost(max))
            }
            var nextDelay = 300L
            delay(300L)
            // Mirror of the minus loop, stopping on release or on reaching max.
            while (plusPressedState.value && currentValue.value < max) {
                currentOnValueChange.value((currentValue.value.roundToInt() + 1).toFloat().coerceAtMost(max))
                delay(nextDelay)
                nextDelay = (nextDelay * 0.85f).toLong().coerceAtLeast(30L)
            }
        }
    }

    // Both buttons blink while either one is held.
    val anyPressed = minusPressedState.value || plusPressedState.value
    val transition = rememberInfiniteTransition(label = "cell-pulse")
    // Debounced pulse rate: starts at pulseRateBpm and only follows it after 150 ms without further changes.
    val debouncedPulseRateBpm = remember { mutableIntStateOf(pulseRateBpm) }
    // Each change restarts this effect and cancels the pending delay, which gives the debounce.
    LaunchedEffect(pulseRateBpm) {
        delay(150L)
        debouncedPulseRateBpm.intValue = pulseRateBpm
    }
    // Blink period is one beat: 120 bpm gives 500 ms. Zero or a negative rate uses 1000 ms.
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
    // A disabled cell is drawn at 40% opacity, and every input handler also checks enabled.
    val alphaFactor = if (enabled) 1f else 0.4f

    // propagateMinConstraints passes the caller's minimum size through to the row.
    BoxWithConstraints(modifier = modifier, propagateMinConstraints = true) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer { this.alpha = alphaFactor },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(modifier = Modifier.size(buttonWidth)) {
                // An external pulse alpha overrides the press blink on both buttons.
                if (externalPulseAlpha != null) {
                    ButtonBacklight(externalPulseAlpha, Modifier.fillMaxSize())
                } else {
                    ButtonBacklight(if (anyPressed) blinkAlpha.value else 0f, Modifier.fillMaxSize())
                }
                // Input comes from the combinedClickable on the modifier. Its interaction source
                // drives the pressed state that starts the repeat effect, so onClick is empty and
                // the Button itself stays disabled.
                Button(
                    onClick = {},
                    modifier = Modifier
                        .fillMaxSize()
                        .combinedClickable(
                            enabled = enabled,
                            interactionSource = minusSource,
                            indication = LocalIndication.current,
                            role = Role.Button,
                            onClick = {},
                            onDoubleClick = { onValueChange((value.roundToInt() - 1).toFloat().coerceAtLeast(min)) },
                            onLongClick = { onValueChange(0f) }
                        ),
                    shape = RectangleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (minusPressedState.value) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.secondaryContainer
                    ),
                    contentPadding = PaddingValues(0.dp),
                    enabled = false
                ) {
                    Text("-")
                }
            }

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
                val isDragging = remember { mutableStateOf(false) }
                val dragOffsetX = remember { mutableStateOf(0f) }
                // Recomputed on each composition, so a density change restarts the drag detector
                // through its keys.
                val pxPerStepPx = with(LocalDensity.current) { dragPxPerStep.toPx() }
                val onValueChangeForDrag = currentOnValueChange.value
                // Drag preview. In commit-on-end mode the value is unchanged, so this shows the
                // value plus the dragged steps. In live mode the offset is only the leftover, so
                // it shows the value plus at most a partial step.
                val displayText = if (isDragging.value) {
                    val center = value.roundToInt()
                    val deltaSteps = (dragOffsetX.value / pxPerStepPx).roundToInt()
                    val displayValue = (center + deltaSteps).coerceIn(min.roundToInt(), max.roundToInt())
                    "$displayValue $unit"
                } else {
                    "${value.roundToInt()} $unit"
                }
                // In scrub mode the text follows the finger by the uncommitted offset.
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
                                // Tap and long press stay available on the text alongside
                                // horizontal dragging.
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
                                                    dragOffsetX.value += dragAmount
                                                    if (!commitOnlyOnDragEnd) {
                                                        val deltaSteps = (dragOffsetX.value / pxPerStepPx).roundToInt()
                                                        // The baseline is read through rememberUpdatedState,
                                                        // so each step builds on the latest committed value
                                                        // rather than the value from when the pointer input
                                                        // started.
                                                        val baseline = currentValue.value.roundToInt()
                                                        val candidate = baseline + deltaSteps
                                                        val newVal = candidate.toFloat().coerceIn(min, max)
                                                        // At a bound the clamped value equals the current
                                                        // one, so no callback is made and the offset is not
                                                        // reduced.
                                                        if (newVal != currentValue.value) {
                                                            onValueChangeForDrag(newVal)
                                                            // Keep only the leftover drag after committing whole
                                                            // steps, so the next step needs a fresh pxPerStepPx
                                                            // of travel. For example, at 12 px per step a 26 px
                                                            // offset commits +2 and leaves 2 px.
                                                            dragOffsetX.value -= deltaSteps * pxPerStepPx
                                                        }
                                                    }
                                                }
                                            },
                                            onDragEnd = {
                                                if (commitOnlyOnDragEnd && enabled) {
                                                    // Falls back to the current value when no
                                                    // pre-gesture value was stored.
                                                    val previousRounded = valueBeforeGesture.value?.roundToInt() ?: currentValue.value.roundToInt()
                                                    val deltaSteps = (dragOffsetX.value / pxPerStepPx).roundToInt()
                                                    // Clamped to min and max rounded to whole numbers,
                                                    // matching the preview shown during the drag.
                                                    val newInt = (previousRounded + deltaSteps).coerceIn(min.roundToInt(), max.roundToInt())
                                                    val newVal = newInt.toFloat()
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
                // Same arrangement as the minus button, with presses feeding plusSource.
                Button(
                    onClick = {},
                    modifier = Modifier
                        .fillMaxSize()
                        .combinedClickable(
                            enabled = enabled,
                            interactionSource = plusSource,
                            indication = LocalIndication.current,
                            role = Role.Button,
                            onClick = {},
                            onDoubleClick = { onValueChange((value.roundToInt() + 1).toFloat().coerceAtMost(max)) },
                            onLongClick = { onValueChange(0f) }
                        ),
                    shape = RectangleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (plusPressedState.value) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.secondaryContainer
                    ),
                    contentPadding = PaddingValues(0.dp),
                    enabled = false
                ) {
                    Text("+")
                }
            }
        }
    }
}
