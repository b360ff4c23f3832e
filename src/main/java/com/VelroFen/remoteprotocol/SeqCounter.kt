package com.VelroFen.remoteprotocol

/**
 * Hands out one-byte sequence numbers; after 255 it wraps to 0.
 */
class SeqCounter(start: Int = 0) {
    private var next: Int = start and 0xFF

    /**
     * Returns the current value, then advances. After 255 comes 0.
     */
    fun next(): Int = next.also { next = (next + 1) and 0xFF }
}
