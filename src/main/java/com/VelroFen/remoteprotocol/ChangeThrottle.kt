package com.VelroFen.remoteprotocol

/**
 * Per-control throttle for change sends.
 *
 * Only the latest value per control is kept, and each control is sent at most once
 * per [intervalMs]; a value that has to wait stays pending until it is due.
 */
class ChangeThrottle(
    /** Gap between successive values for the same control, in ms. */
    var intervalMs: Long = 300,
) {
    /** When each control was last sent. */
    private val lastSent = HashMap<Control, Long>()

    /** Latest value per control - only ever one, so a slow link cannot build a queue. */
    private val pending = LinkedHashMap<Control, Int>()

    /** Record a change. Always replaces - only the final reading matters. */
    fun offer(control: Control, value: Int) {
        // Replacing a key keeps its place in the LinkedHashMap, so controls go out in the order
        // they were first offered.
        pending[control] = value
    }

    /**
     * The changes that are due to go now. A control still inside its interval stays
     * pending and is picked up by a later call, so nothing is dropped, only
     * delivered less often.
     */
    fun due(now: Long): List<Pair<Control, Int>> {
        val sent = ArrayList<Pair<Control, Int>>()
        val it = pending.iterator()
        while (it.hasNext()) {
            val (control, value) = it.next()
            val prev = lastSent[control]
            // A control never sent before goes at once. With 300 ms, a control sent at 1000 is
            // held until now reaches 1300.
            if (prev != null && now - prev < intervalMs) continue
            sent.add(control to value)
            lastSent[control] = now
            // Removed through the iterator, because removing from the map inside the loop would
            // throw ConcurrentModificationException.
            it.remove()
        }
        return sent
    }

    fun hasPending(): Boolean = pending.isNotEmpty()
}
