/*
 * Names the two grid styles, SPLINE and BARS, as enum values.
 */
package com.VelroFen.backtrackplayer

enum class GridStyle { SPLINE, BARS }
