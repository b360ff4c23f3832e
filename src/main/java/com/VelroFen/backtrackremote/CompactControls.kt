/*
 * Builds the remote's control column from the controls the loaded deck exposes, mapping each live
 * control to one of the player's widgets that reads its value from the view model and writes
 * changes back through vm.set. EQ and stem controls are grouped so that each group is drawn once
 * as a ParameterGrid, emitted when the loop reaches BASS or STEM_VOCALS. The other members fall
 * into an empty branch. KEY is held as one packed integer that KeyCodec splits for display and
 * packs again on change, and TEMPO is converted between tenths of BPM and BPM at the widget.
 */
package com.VelroFen.backtrackremote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.VelroFen.backtrackplayer.ContinuousPlusMinusCell
import com.VelroFen.backtrackplayer.GridBand
import com.VelroFen.backtrackplayer.GridStyle
import com.VelroFen.backtrackplayer.KeySelectCell
import com.VelroFen.backtrackplayer.ParameterGrid
import com.VelroFen.backtrackplayer.PlusMinusCell
import com.VelroFen.remoteprotocol.Control
import com.VelroFen.remoteprotocol.KeyCodec
import kotlin.math.roundToInt

/**
 * The list order is the grid's band order; each list is filtered by the live set before use, so
 * absent bands are left out rather than shown empty.
 */
private val EQ = listOf(Control.BASS, Control.MID, Control.TREBLE)
private val STEMS = listOf(Control.STEM_VOCALS, Control.STEM_DRUMS, Control.STEM_BASS, Control.STEM_OTHER)

/**
 * One cell per live control of the loaded deck, built from the player's widgets: the EQ bands
 * and the stem faders as grids, KEY as a key cell, TEMPO in BPM with tap tempo on its text.
 */
@Composable
internal fun CompactControls(vm: RemoteViewModel) {
    // The loop follows the order of this list, so it decides the order of the cells on screen.
    val live = Control.live(vm.kind, vm.hasStems)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (c in live) {
            val enabled = c.remoteMayChange(vm.kind)
            // Branches are tried top to bottom, so BASS and STEM_VOCALS are caught before the in
            // EQ / in STEMS branch. For TEMPO the stored 1205 shows as 120.5 BPM, a cell value of
            // 120.46 is stored back as 1205 after rounding, and the pulse rate uses integer
            // division, giving 120.
            when (c) {
                Control.BASS -> grid(vm, EQ.filter { it in live }, GridStyle.SPLINE, false)
                // Bands are labelled with the control name minus the STEM_ prefix, so STEM_DRUMS
                // reads DRUMS. The grid's band index i is mapped back through controls[i], so the
                // filtered list given here fixes both the band order and which control a change
                // goes to.
                Control.STEM_VOCALS -> grid(vm, STEMS.filter { it in live }, GridStyle.BARS, true)
                in EQ, in STEMS -> {}
                Control.KEY -> {
                    // Accidental and minor are captured from the current packed value, so picking
                    // a new key keeps them; the reset writes 0 for the whole packed value.
                    val packed = vm.value(c)
                    val accidental = KeyCodec.accidental(packed)
                    val minor = KeyCodec.minor(packed)
                    KeySelectCell(
                        value = KeyCodec.key(packed),
                        onValueChange = { vm.set(c, KeyCodec.pack(it, accidental, minor)) },
                        accidental = accidental,
                        minor = minor,
                        onReset = { vm.set(c, 0) },
                        label = c.name,
                        buttonWidth = 40.dp,
                        contentWidth = 120.dp,
                        enabled = enabled,
                        pitch = vm.value(Control.PITCH),
                    )
                }
                // TEMPO is tenths of BPM.
                Control.TEMPO -> ContinuousPlusMinusCell(
                    value = vm.value(c) / 10f,
                    onValueChange = { vm.set(c, (it * 10).roundToInt()) },
                    min = c.min / 10f,
                    max = c.max / 10f,
                    label = c.name,
                    unit = "BPM",
                    onTextClick = { vm.tapTempo() },
                    pulseRateBpm = vm.value(c) / 10,
                    enabled = enabled,
                )
                else -> PlusMinusCell(
                    value = vm.value(c),
                    onValueChange = { vm.set(c, it) },
                    min = c.min,
                    max = c.max,
                    label = c.name,
                    enabled = enabled,
                )
            }
        }
    }
}

// Stems read -∞ at -26 dB and mute on a long press.
@Composable
private fun grid(vm: RemoteViewModel, controls: List<Control>, style: GridStyle, stems: Boolean) = ParameterGrid(
    bands = controls.map { GridBand(it.name.removePrefix("STEM_"), vm.value(it), it.min, it.max) },
    onValueChange = { i, v -> vm.set(controls[i], v) },
    style = style,
    allowMuteOnLongClick = stems,
)
