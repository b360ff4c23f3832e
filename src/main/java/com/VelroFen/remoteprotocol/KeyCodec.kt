package com.VelroFen.remoteprotocol

/**
 * Packed key byte layout: bit 5 = scale (0 major / 1 minor), bits 3-4 =
 * accidental (0..2), bits 0-2 = key (0..7).
 */
object KeyCodec {
    /** Largest packed byte: minor, accidental 2, key 7. */
    const val MAX_PACKED = 0x20 + 0x10 + 0x07

    /**
     * Clamping keeps fields apart: pack(7, 2, true) = 7 + 16 + 32 = 55.
     */
    fun pack(key: Int, accidental: Int, minor: Boolean): Int =
        key.coerceIn(0, 7) + accidental.coerceIn(0, 2) * 8 + (if (minor) 0x20 else 0)

    /**
     * The two-bit field could hold 3; that reads as 2.
     */
    fun accidental(packed: Int): Int = ((packed shr 3) and 0x03).coerceAtMost(2)

    fun key(packed: Int): Int = packed and 0x07

    fun minor(packed: Int): Boolean = packed and 0x20 != 0
}
