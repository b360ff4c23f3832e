package com.VelroFen.remoteprotocol

/**
 * Rejects a packet whose `(senderId, seq)` pair has been seen within the window, in the sender's
 * current lap of one-byte seqs.
 */
class ReplayGuard(private val windowMs: Long = 60_000) {
    private val seen = HashMap<Int, Long>()

    /** True the first time `(senderId, seq)` is seen within the window. */
    fun firstTime(senderId: Int, seq: Int, now: Long): Boolean {
        // Expired pairs are pruned first, so they are accepted again after the window.
        seen.entries.removeAll { now - it.value > windowMs }
        // senderId 2, seq 5 gives 517. Only seq's low byte counts.
        val key = (senderId shl 8) or (seq and 0xFF)
        if (seen.containsKey(key)) return false
        seen[key] = now
        // The seq wraps after 255: this sender's pairs 64 to 191 behind the new one are from an
        // earlier lap and forgotten, so a sender of more than 256 packets a window is still heard.
        seen.keys.removeAll { it shr 8 == senderId && ((seq - it) and 0xFF) in 64..191 }
        return true
    }
}
