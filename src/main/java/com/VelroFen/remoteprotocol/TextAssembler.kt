package com.VelroFen.remoteprotocol

/**
 * Accumulates [Message.Text] chunks until the full UTF-8 string has arrived.
 * Chunks may arrive out of order; a chunk of a different transmission
 * *generation* replaces any in-progress one.
 *
 * Generation is keyed on `seq - index mod 256`: every chunk of one transmission shares it.
 * Two transmissions starting 256 messages apart collide; the worst case result is a dropped
 * transmission (not corrupted text).
 */
class TextAssembler {
    private var count = 0
    /**
     * -1 never equals a masked generation, so the first chunk always resets state.
     */
    private var base = -1
    private val parts = HashMap<Int, ByteArray>()

    /** Feed one assembled [Message.Text]; returns the complete UTF-8 string
     * once its last chunk arrives, or null while still waiting. */
    fun add(m: Message.Text): String? {
        // Masking keeps the generation in 0..255 even when seq < index, e.g. seq 1, index 3 gives
        // 254. seq 10, index 2 gives 8.
        val generation = (m.seq - m.index) and 0x0FF
        if (m.count != count || generation != base) {
            parts.clear()
            count = m.count
            base = generation
        }
        // A duplicate chunk overwrites its slot and does not count twice.
        parts[m.index] = m.chunk
        if (parts.size < count) return null
        val out = ArrayList<ByteArray>(count)
        for (i in 0 until count) out.add(parts[i] ?: return null)
        return TextChunks.join(out)
    }
}
