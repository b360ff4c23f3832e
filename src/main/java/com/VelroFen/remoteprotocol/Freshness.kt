package com.VelroFen.remoteprotocol

import java.util.HashMap

/**
 * Per-key freshness window: the 8-bit `seq` must increase. A packet is fresh
 * when the wrapping difference is 1..127 (so wrap-around 255→0 stays accepted,
 * and a stale or replayed packet is rejected). Per-key state is dropped after
 * [forgetMs] of silence. [reset] clears all state.
 */
class Freshness(private val forgetMs: Long = 10_000L) {
    private val seen = HashMap<Int, Seen>()

    /** True and records the packet if `(key, seq)` is fresh at [now] (ms);
     *  false if stale or replayed. */
    fun accept(key: Int, seq: Int, now: Long): Boolean {
        val prev = seen[key]
        // A new key, or one silent longer than forgetMs, takes any seq and restarts its window.
        if (prev == null || now - prev.at > forgetMs) {
            seen[key] = Seen(seq and 0xFF, now)
            return true
        }
        // Prev 250, seq 3 gives 9 (accepted); prev 3, seq 250 gives 247 (rejected).
        val diff = (seq - prev.seq) and 0xFF
        if (diff == 0 || diff >= 128) return false
        prev.seq = seq and 0xFF
        prev.at = now
        return true
    }

    fun reset() = seen.clear()

    private class Seen(var seq: Int, var at: Long)
}
