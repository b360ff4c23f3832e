package com.VelroFen.remoteprotocol

/**
 * What a track is, for the phone's Loop/Song/Select buttons.
 * Unknown ids map to [NONE].
 */
enum class TrackKind(val id: Int) {
    /**
     * An explicit 0 and any unknown id both become NONE and can't be told apart.
     */
    NONE(0), SONG(1), LOOP(2), DRUM(3);

    companion object {
        fun fromId(id: Int): TrackKind = values().firstOrNull { it.id == id } ?: NONE
    }
}
