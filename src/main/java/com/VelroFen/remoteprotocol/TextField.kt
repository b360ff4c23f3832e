package com.VelroFen.remoteprotocol

/**
 * A "field" is WHICH text string a Text message carries. Both directions use the same ids.
 */
enum class TextField(val id: Int) {
    /**
     * These ids are the values on the wire, so renumbering breaks the other side.
     */
    SONG(1),
    NEXT_SONG(2),
    NOTES(3),
    /** Compact base64 monitor data. */
    LEVELS(4),
    /** The selected kit/mask name (empty = "unnamed mask"). */
    KIT_NAME(5),
    DEVICE_NAME(6);

    companion object {
        /**
         * Returns null for unknown ids.
         */
        fun fromId(id: Int): TextField? = values().find { it.id == id }
    }
}
