/*
 * Turns a drag into whole steps around a value, sending them to the change callback in batches on
 * a fixed timer instead of showing a preview. A ticker coroutine and the drag callbacks share the
 * pending step count. The drag adds to it, and the ticker or drag end takes it and resets it to
 * zero.
 */
package com.VelroFen.backtrackplayer

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal fun continuousPlusMinusTickedDragHandler(
    dragPxPerStep: Dp,
    minValue: Float,
    maxValue: Float,
    currentOnValueChange: State<(Float) -> Unit>,
    currentValue: State<Float>,
    enabled: Boolean
): PointerInputEventHandler {
    return PointerInputEventHandler {
        coroutineScope {
            val stepPx = dragPxPerStep.toPx()
            var dragAccumX = 0f
            var dragAccumY = 0f
            // Steps gathered since the last commit, not since drag start, because each commit
            // steps from whatever currentValue holds at that moment.
            var pendingStepDelta = 0

            // Applies the steps collected while dragging every 40 ms
            val tickerJob = launch {
                while (isActive) {
                    delay(DRAG_COMMIT_INTERVAL_MS)
                    if (pendingStepDelta != 0) {
                        val delta = pendingStepDelta
                        pendingStepDelta = 0
                        val next = steppedValue(currentValue, delta)
                            .coerceIn(minValue, maxValue)
                        currentOnValueChange.value(next)
                    }
                }
            }

            // coroutineScope returns only once its children finish. The finally cancels the ticker
            // when gesture detection stops, so its endless loop does not keep the scope alive.
            try {
                // On cancel only the uncommitted steps are dropped. Values already sent by earlier
                // ticks stay.
                detectDragGestures(
                    onDragStart = {
                        dragAccumX = 0f
                        dragAccumY = 0f
                    },
                    onDragEnd = {
                        if (pendingStepDelta != 0) {
                            // Flushes steps gathered after the last tick, which would otherwise be
                            // lost when the drag ends between ticks.
                            val delta = pendingStepDelta
                            pendingStepDelta = 0
                            val next = steppedValue(currentValue, delta)
                                .coerceIn(minValue, maxValue)
                            currentOnValueChange.value(next)
                        }
                    },
                    onDragCancel = {
                        pendingStepDelta = 0
                    },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        if (!enabled) return@detectDragGestures

                        // Dragging right or up increases the value
                        dragAccumX += dragAmount.x
                        dragAccumY -= dragAmount.y

                        val stepsX = (dragAccumX / stepPx).toInt()
                        if (stepsX != 0) {
                            // Subtracting only the whole steps keeps the sub-step movement for the
                            // next event. With stepPx 10, moves of 14 px and then 9 px give one
                            // step each and leave 3 px.
                            dragAccumX -= stepsX * stepPx
                            pendingStepDelta += stepsX
                        }

                        val stepsY = (dragAccumY / stepPx).toInt()
                        if (stepsY != 0) {
                            dragAccumY -= stepsY * stepPx
                            pendingStepDelta += stepsY
                        }
                    }
                )
            } finally {
                tickerJob.cancel()
            }
        }
    }
}
