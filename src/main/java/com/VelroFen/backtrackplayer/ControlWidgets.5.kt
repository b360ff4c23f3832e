package com.VelroFen.backtrackplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.comparisons.maxOf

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
    val alpha = if (enabled) MIDLIW_MEDIUM else MIDLIW_DISABLED_ALPHA
    // The order must match keySelectSignatures, which returns the unselected list first.
    val (unselectedStr, selectedStr) = keySelectSignatures()
    val key = allKeys[index]
    val colorCode = allKeyColorCodes[index]
    val keyWidth = keySelectContentWidth

    // Screen readers announce the label for the whole cell, not its separate parts.
    BoxWithConstraints(modifier.semantics { contentDescription = label }) {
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
                        // A real step resets the counter to 2. Single taps on the key text then
                        // count it down, stopping at zero.
                        keySelectKeyCounter = 2
                        // Steps back one with wraparound, so 0 becomes 95. Adding 95 instead of
                        // subtracting 1 keeps the value non-negative, because Kotlin's % keeps the
                        // sign of the left operand and (0 - 1) % 96 would give -1.
                        onIndexChange((index + 95) % 96)
                    } else {
                       // After a double tap on the key text sets the flag, this press is consumed:
                       // the index stays unchanged, the counter drops and the flag clears, so only
                       // the next press steps.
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
                // A nonzero color code draws the symbol in green while enabled.
                val c = colorCode != 0
                // A disabled cell dims the highlight color with the same alpha used for the border
                // and dividers.
                val primaryAlpha = if (enabled) highlightColor else highlightColor.copy(alpha = alpha)
                val annotatedKeyText = buildAnnotatedString {
                    withStyle(SpanStyle(color = primaryAlpha, fontSize = 9.sp, fontWeight = FontWeight.Bold)) {
                        append(label)
                    }
                    // A first component of 0 means no symbol is shown, only the label.
                    if (key.first != 0) {
                        append(" ")
                        withStyle(
                            SpanStyle(
                                color = if(enabled) {
                                    if(c) Color.Green else Color.Unspecified
                                } else Color.Gray,
                                fontSize = 12.sp
                            )
                        ) {
                            // key.first is 1-based here (1 maps to element 0), while key.second on
                            // the next line is 0-based.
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
                        // Steps forward one with wraparound, so 95 becomes 0. Together with the
                        // minus button, every index these buttons produce stays in 0..95.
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

private fun keySelectSignatures(): List<List<String>> {
    // unselected symbols, indexed by key.first - 1
    val unselectedStr = listOf("#/Bb", "x2/B", "F", "C", "G", "D", "A", "E")
    // selected symbols, indexed by key.second
    val selectedStr = listOf("#/b", "x2|B", "F", "C", "G", "D", "A", "E")
    return listOf(unselectedStr, selectedStr)
}
