package com.VelroFen.backtrackplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun AccidentalButton(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Only the outline fades when disabled; the surface fill keeps full opacity and the label
    // switches to gray.
    val alpha = if (enabled) 1f else 0.40f
    // The clip sits after the border and background and before clickable, so the press ripple
    // stays inside the 8 dp rounded corners.
    Box(
        modifier = modifier
            .height(48.dp)
            .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = alpha), RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(8.dp))
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = { onClick() }),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "#/b",
            color = if (enabled) MaterialTheme.colorScheme.primary else Color.Gray,
            style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold),
        )
    }
}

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
            .clickable(enabled = enabled, onClick = { onClick() }),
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
    // Zero and negative values also land on 7, but values above 7 only drop by one, so 9 gives 8.
    onSelect(if (current <= 1) 7 else current - 1)
}

// Steps the key forward, wrapping from 7 (or 0) back to 1.
internal fun keySelectNext(current: Int, onSelect: (Int) -> Unit) {
    // Values above 7 also restart at 1, so 3 gives 4 while 7, 0 or 9 all give 1.
    onSelect(if (current < 7 && current != 0) current + 1 else 1)
}

private fun setIntState(state: MutableIntState, value: Int) {
    // Writes through intValue so the Int is stored without boxing.
    state.intValue = value
}

private fun setFloatState(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun readBooleanState(state: State<Boolean>): Boolean = state.value

private fun readFloatState(state: State<Float>): Float = state.value
