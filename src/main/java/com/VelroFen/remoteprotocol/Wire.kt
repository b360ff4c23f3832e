package com.VelroFen.remoteprotocol

/**
 * Frame layout constants.
 */
object Wire {
    /**
     * Changing any of these changes the frame format on the wire.
     */
    const val MAGIC: Byte = 0x52           // 'R'
    const val HEADER_BYTES = 5
    /** Body byte budget of a legacy frame. */
    const val LEGACY_BODY_BUDGET = 22
}
