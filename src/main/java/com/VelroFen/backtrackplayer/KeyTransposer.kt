/*
 * Shifts a musical key by a number of semitones and renders it as text; a key is a letter index 1
 * to 7, an accidental code (1 sharp, 2 flat) and a minor flag, and toC and formatKey both route
 * through transpose.
 */
package com.VelroFen.backtrackplayer

object KeyTransposer {
    /**
     * Semitones above A for each letter index, matching the A to G order that formatKey prints.
     */
    private val keyToSemitone = mapOf(1 to 0, 2 to 2, 3 to 3, 4 to 5, 5 to 7, 6 to 8, 7 to 10)
    /**
     * Black keys always come back as sharps (accidental 1), never flats.
     */
    private val semitoneToKey = mapOf(
        0 to Triple(1, 0, false), 1 to Triple(1, 1, false),
        2 to Triple(2, 0, false), 3 to Triple(3, 0, false),
        4 to Triple(3, 1, false), 5 to Triple(4, 0, false),
        6 to Triple(4, 1, false), 7 to Triple(5, 0, false),
        8 to Triple(6, 0, false), 9 to Triple(6, 1, false),
        10 to Triple(7, 0, false), 11 to Triple(7, 1, false)
    )
    fun transpose(key: Int, accidental: Int, minor: Boolean, pitch: Int): Triple<Int, Int, Boolean> {
        // Key 0 means no key and comes back as 0 with no shifting.
        if (key == 0) return Triple(0, 0, false)
        val accidentalOffset = when (accidental) { 1 -> 1; 2 -> -1; else -> 0 }
        var total = (keyToSemitone[key] ?: 0) + accidentalOffset + pitch
        // Wraps into 0 to 11 even for negative totals: -3 gives ((-3 % 12) + 12) % 12 = 9.
        total = ((total % 12) + 12) % 12
        val newKey = semitoneToKey[total] ?: Triple(0, 0, false)
        return Triple(newKey.first, newKey.second, minor)
    }
    // Undoes transpose: the key as it stands without the pitch shift.
    fun toC(key: Int, accidental: Int, minor: Boolean, pitch: Int): Triple<Int, Int, Boolean> =
        transpose(key, accidental, minor, -pitch)
    // Pressing the accidental already shown takes it off; any other column puts that one on.
    fun newAccidental(shown: Int, pressed: Int): Int = if (shown == pressed) 0 else pressed
    fun formatKey(key: Int, accidental: Int, minor: Boolean, pitch: Int = 0): String? {
        if (key == 0) return null
        val (k, a, m) = if (pitch != 0) {
            transpose(key, accidental, minor, pitch)
        } else {
            Triple(key, accidental, minor)
        }
        val keys = listOf("A", "B", "C", "D", "E", "F", "G")
        val accidentals = listOf("", "#", "b")
        val minorString = if (m) "m" else ""
        return "${keys[k - 1]}${accidentals[a]}$minorString"
    }
}
