package com.VelroFen.remoteprotocol

import com.VelroFen.remoteprotocol.TrackKind.DRUM
import com.VelroFen.remoteprotocol.TrackKind.LOOP
import com.VelroFen.remoteprotocol.TrackKind.SONG

/**
 * The closed set of controls a remote can address.
 *
 * Each control carries its wire id, a short key, its value range and the
 * track kinds it applies to:
 *
 * - **VOLUME**: one slot per deck, range [-12, +6].
 * - **PITCH**: SONG only, range [-5, +5].
 * - **KEY**: packed key byte 0..55 (see [KeyCodec]).
 * - **TEMPO**: 0..3000 on SONG, DRUM and LOOP decks; see [remoteMayChange]
 *   for which of them a remote may change.
 * - **BASS/MID/TREBLE**: ±6, song and loop decks.
 * - **S_VOCALS/S_DRUMS/S_BASS/S_OTHER**: song stem faders.
 * - **DELAY**: 0..1. **DELAY_MULTIPLIER**: 0..4.
 */
enum class Control(
    val id: Int,
    val key: String,
    val min: Int,
    val max: Int,
    private val kinds: Set<TrackKind>,
    /** Stem faders exist only while the loaded song has stems. */
    val needsStems: Boolean = false,
) {
    /**
     * Declaration order is the slot order live() returns; ids must stay below 0x100, since
     * macForSet signs only the control id's low byte.
     */
    VOLUME(0x01, "vol", -12, 6, setOf(SONG, LOOP, DRUM)),
    KIT_VOLUME(0x02, "kitvol", -20, 3, setOf(DRUM)),
    PITCH(0x03, "pitch", -5, 5, setOf(SONG)),
    KEY(0x04, "key", 0, 55, setOf(SONG, LOOP, DRUM)),
    /**
     * Live on DRUM and LOOP decks, yet remoteMayChange refuses remote writes there.
     */
    TEMPO(0x05, "tempo", 0, 3000, setOf(SONG, DRUM, LOOP)),
    BASS(0x06, "bass", -6, 6, setOf(SONG, LOOP)),
    MID(0x07, "mid", -6, 6, setOf(SONG, LOOP)),
    TREBLE(0x08, "treble", -6, 6, setOf(SONG, LOOP)),
    /**
     * live() drops these four slots on a song without stems, so DELAY is index 11 on a SONG deck
     * with stems and 7 without.
     */
    STEM_VOCALS(0x09, "s_vocals", -26, 6, setOf(SONG), needsStems = true),
    STEM_DRUMS(0x0a, "s_drums", -26, 6, setOf(SONG), needsStems = true),
    STEM_BASS(0x0b, "s_bass", -26, 6, setOf(SONG), needsStems = true),
    STEM_OTHER(0x0c, "s_other", -26, 6, setOf(SONG), needsStems = true),
    DELAY(0x0d, "delay", 0, 1, setOf(SONG, LOOP, DRUM)),
    DELAY_MULTIPLIER(0x0e, "delayx", 0, 4, setOf(SONG, LOOP, DRUM)),
    // Kick controls, DRUM decks only.
    KICK_LEVEL(0x0f, "kick_level", -20, 6, setOf(DRUM)),
    KICK_LOWCUT(0x10, "kick_lowcut", 0, 100, setOf(DRUM)),
    KICK_BASS(0x11, "kick_bass", -12, 6, setOf(DRUM));

    /** Whether the control's slot is live for a deck of [kind]. */
    fun isLive(kind: TrackKind, hasStems: Boolean): Boolean =
        kind in kinds && (!needsStems || hasStems)

    /** Whether the REMOTE may change this control's value. TEMPO may only
     *  be changed from a remote on a SONG deck, not on LOOP or DRUM decks. */
    fun remoteMayChange(kind: TrackKind): Boolean = this != TEMPO || kind == SONG

    /**
     * Out-of-range values are pinned, not rejected: PITCH.clamp(9) is 5.
     */
    fun clamp(value: Int): Int = value.coerceIn(min, max)

    companion object {
        // associateBy keeps the last entry for a repeated id, hiding the earlier control.
        private val byId = entries.associateBy { it.id }

        fun fromId(id: Int): Control? = byId[id]

        /** Controls in display-slot order for a deck of [kind]. */
        fun live(kind: TrackKind, hasStems: Boolean): List<Control> =
            entries.filter { it.isLive(kind, hasStems) }
    }
}
