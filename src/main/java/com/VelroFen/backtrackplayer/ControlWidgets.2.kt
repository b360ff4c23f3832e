package com.VelroFen.backtrackplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
    val flexWidths = flexCellWidths(
        available    = maxWidth,
        buttonWidth  = buttonWidth,
        contentWidth = contentWidth,
    )
    val btnCellW   = flexWidths.first
    val labelCellW = flexWidths.second
    // An unbounded maxWidth stays Infinity. Otherwise the label gets the width left after both
    // button cells and the two 1dp dividers, with a floor of 24dp. For example, 300dp with 56dp
    // buttons leaves 300 − 112 − 2 = 186dp.
    val labelContentMaxW =
        if (maxWidth == Dp.Infinity) Dp.Infinity
        else maxOf(maxWidth - btnCellW * 2f - 2.dp, 24.dp)
    Row(
        modifier = Modifier
            .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
            .border(1.dp, borderColor, RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(8.dp))
            .clip(RoundedCornerShape(8.dp)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Keyed on value so the click lambda reads the current value, not the one from when it was
        // first remembered.
        val decrementAction = remember(value, minValue, onChange) {
            {
                // Lifts a value below minValue up to it. From there, a value above the minimum
                // steps down by one, a value at the minimum is passed back to onChange unchanged,
                // and a value below it sends nothing.
                val newValue = value.coerceIn(minValue, Int.MAX_VALUE)
                if (newValue > minValue) {
                    onChange(newValue - 1)
                } else if (value == minValue) {
                    onChange(value)
                }
            }
        }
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
                    hasCustomColor -> customColor
                    // The minus sign is shown in the primary colour whenever value is at or above
                    // minValue.
                    enabled && (value > minValue || value == minValue) -> MaterialTheme.colorScheme.primary
                    else -> Color.Gray
                }
            )
        }
        VerticalDivider(modifier = Modifier.height(48.dp), color = borderColor)
        val labelModifier = if (fillWidth) {
            Modifier.weight(1f)
        } else {
            // Limits the label to the space left beside the buttons, but never narrower than the label cell width.
            Modifier.shrinkToWidth(labelContentMaxW).widthIn(min = labelCellW)
        }
        // A long press sends Int.MAX_VALUE and a double tap sends 0. Both go straight to onChange
        // without checking minValue or maxValue.
        val labelLongPress = remember(onChange) { {
            onChange(Int.MAX_VALUE)
        } }
        val onDoubleTap = remember(onChange) {
            { onChange(0) }
        }
        // combinedClickable requires an onClick. This is a remembered no-op, so a plain tap on the
        // label does nothing.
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
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(color = labelColor, fontSize = 9.sp, fontWeight = FontWeight.Bold)) {
                        append(label)
                    }
                    append(" ")
                    withStyle(SpanStyle(
                        color    = when {
                            hasCustomColor -> customColor
                            enabled        -> Color.Unspecified
                            else           -> Color.Gray
                        },
                        fontSize = 12.sp
                    )) {
                        // A null result from formatter falls back to the default text. For
                        // example, 3 gives "+3 " plus unitLabel, 0 gives "0 ", and -2 gives "-2 ".
                        append(formatter?.invoke(value) ?: "${if (value > 0) "+" else ""}$value $unitLabel")
                    }
                },
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
        VerticalDivider(modifier = Modifier.height(48.dp), color = borderColor)
        // The button is only enabled while value < maxValue, so value + 1 never exceeds maxValue
        // and cannot overflow Int.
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
