/*
 * Builds an equalizer panel with a three-band ParameterGrid above a pitch stepper. Each band
 * frequency becomes a label and is paired with its current dB value, and grid edits are routed by
 * band index to the bass, mid or treble callback. The pitch cell reports its root bounds under
 * "tutorial_pitch" through onPositioned. matchGridWidth widens the spacing and gives the pitch
 * cell the grid's width modifier.
 */
package com.VelroFen.backtrackplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import java.util.Locale

@Composable
fun EqSection(
    screenWidth: Int,
    bassDb: Int,
    onBassChange: (Int) -> Unit,
    midDb: Int,
    onMidChange: (Int) -> Unit,
    trebleDb: Int,
    onTrebleChange: (Int) -> Unit,
    bassFreq: Float,
    midFreq: Float,
    treFreq: Float,
    globalFontScale: Float,
    enabled: Boolean = true,
    pitch: Int = 0,
    onPitchChange: (Int) -> Unit = {},
    onPositioned: (String, Rect) -> Unit = { _, _ -> },

    // Widens the spacing and constrains the pitch cell to the grid's width
    matchGridWidth: Boolean = false
) {
    val lowLabel = formatFreq(bassFreq)
    val midLabel = formatFreq(midFreq)
    val hiLabel  = formatFreq(treFreq)

    // Combine into GridBand
    val bands = listOf(
        GridBand(lowLabel, bassDb),
        GridBand(midLabel, midDb),
        GridBand(hiLabel, trebleDb)
    )

    // Kept in a value so the pitch cell can reuse the same 70% width when matchGridWidth is set.
    val eqModifier = Modifier.fillMaxWidth(0.70f)

    // Render
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(if (matchGridWidth) 6.dp else 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Reuse the Grid!
        ParameterGrid(
            bands = bands,
            style = GridStyle.SPLINE,
            modifier = eqModifier,
            globalFontScale = globalFontScale,
            enabled = enabled,
            onValueChange = { index, newVal ->
                when(index) {
                    // Indexes follow the order of the bands list; any other index is ignored.
                    0 -> onBassChange(newVal)
                    1 -> onMidChange(newVal)
                    2 -> onTrebleChange(newVal)
                }
            }
        )

        // Pitch control
        // Constrain width to match grid
        val pitchMod = if (matchGridWidth) eqModifier else Modifier
        // Runs whenever layout positions the cell, so the caller gets fresh bounds after each
        // move.
        val finalPitchMod = pitchMod.onGloballyPositioned { onPositioned("tutorial_pitch", it.boundsInRoot()) }

        PlusMinusCell(
            pitch,
            onPitchChange,
            -5,
            5,
            modifier = finalPitchMod,
            label = "PITCH",
            labelColor = Color.Green,
            unit = "",
            enabled = enabled,
            fillWidth = matchGridWidth
        )
    }
}

// Formats a frequency as whole or one-decimal kHz from 1000 Hz up, otherwise as whole Hz
private fun formatFreq(freq: Float): String {
    // Below 1000 Hz the value is truncated, not rounded, so 999.9 gives "999Hz".
    return when {
        freq >= 1000f -> {
            val k = freq / 1000f
            // For example, 2000 gives "2kHz", while 1500 gives k = 1.5, which is not whole, so it
            // shows "1.5kHz". Locale.US keeps the decimal point a dot.
            if (k % 1f == 0f) "${k.toInt()}kHz" else "${String.format(Locale.US,"%.1f", k)}kHz"
        }
        else -> "${freq.toInt()}Hz"
    }
}
