/*
 * Turns a drag into whole steps around a value. The result shows in a preview state while the
 * finger moves and goes to the change callback only when the drag ends. Horizontal and vertical
 * movement add into one step count. The preview is cleared on end or cancel, so it holds null
 * outside a drag.
 */
package com.VelroFen.backtrackplayer

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.unit.Dp

internal fun continuousPlusMinusDragHandler(
    dragPxPerStep: Dp,
    currentValue: State<Float>,
    dragPreviewValue: MutableState<Float?>,
    currentOnValueChange: State<(Float) -> Unit>,
    enabled: Boolean,
    minValue: Float,
    maxValue: Float
): PointerInputEventHandler {
    return PointerInputEventHandler {
        // Converted inside the handler because toPx needs the pointer scope's density.
        val stepPx = dragPxPerStep.toPx()
        var dragAccumX = 0f
        var dragAccumY = 0f
        // Steps gathered since drag start. The preview is recomputed from the current value plus
        // this total on each move, so steps are not compounded.
        var dragStepDelta = 0

        detectDragGestures(
            onDragStart = {
                dragAccumX = 0f
                dragAccumY = 0f
                dragStepDelta = 0
                dragPreviewValue.value = steppedValue(currentValue, 0)
            },
            onDragEnd = {
                dragPreviewValue.value?.let(currentOnValueChange.value)
                dragPreviewValue.value = null
            },
            onDragCancel = {
                dragPreviewValue.value = null
            },
            onDrag = { change, dragAmount ->
                change.consume()
                if (!enabled) return@detectDragGestures

                // Dragging right or up increases the value
                dragAccumX += dragAmount.x
                dragAccumY -= dragAmount.y

                val stepsX = (dragAccumX / stepPx).toInt()
                if (stepsX != 0) {
                    // toInt truncates toward zero, so the leftover keeps its sign. With stepPx 10,
                    // an accumulation of 25 gives 2 steps and leaves 5, and -25 gives -2 and
                    // leaves -5.
                    dragAccumX -= stepsX * stepPx
                    dragStepDelta += stepsX
                }

                val stepsY = (dragAccumY / stepPx).toInt()
                if (stepsY != 0) {
                    dragAccumY -= stepsY * stepPx
                    dragStepDelta += stepsY
                }

                dragPreviewValue.value =
                    steppedValue(currentValue, dragStepDelta)
                        .coerceIn(minValue, maxValue)
            }
        )
    }
}
