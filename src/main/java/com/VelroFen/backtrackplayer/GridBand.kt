/*
 * Holds one labeled band value together with its min and max bounds and unit.
 */
package com.VelroFen.backtrackplayer

data class GridBand(
    val label: String,
    val value: Int,
    val min: Int = -6,
    val max: Int = 6,
    val unit: String = "dB"
)
