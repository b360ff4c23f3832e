package com.VelroFen.remoteprotocol

/**
 * Reliable "set" delivery: every desired value is re-sent with a fresh seq
 * every [repeatMs] until the device echoes that seq in an Ack, or [retries]
 * re-sends have been spent (then the control is reported via [takeFailed]).
 *
 * Single-in-flight: if a set is waiting on its ack, a new set will not be sent out.
 *
 * A superseding value replaces any in-flight retry (the device only ever sees
 * the latest value).
 */
class SetQueue(var repeatMs: Long = 1_000, var retries: Int = 2) {

    private class Item(val control: Control, val value: Int) {
        var attempts = 0
        var sentAt = 0L
        var seq = -1
        // EVERY seq this set was ever sent under - each retry gets a fresh one,
        val sentSeqs = HashSet<Int>()
    }

    private val items = LinkedHashMap<Control, Item>()   // order = order of the latest set per control

    // Controls whose retries were exhausted. drained by takeFailed()
    private val failed = LinkedHashSet<Control>()

    /** Register (or supersede) a desired value for [control]. */
    fun set(control: Control, value: Int) {
        // LinkedHashMap keeps an existing key's position on put, so removing first is what moves a
        // re-set control to the end of the send order.
        items.remove(control)              // re-insert so a superseded control moves to the end
        items[control] = Item(control, value)
        failed.remove(control)            // a fresh value gets a fresh chance
    }

    fun isPending(control: Control): Boolean = control in items

    /**
     * Call once per loop iteration. Returns the next (control, value, seq) to
     * send, or null if nothing is due / a set's ack is still outstanding.
     * Controls that exhausted their retries move to [takeFailed] instead of
     * being retried forever.
     */
    fun poll(now: Long, seqs: SeqCounter): Triple<Control, Int, Int>? {
        // wait for any set that's waiting for its ack.
        if (items.values.any { it.seq >= 0 && now - it.sentAt < repeatMs }) return null

        // Only the first eligible item is sent per poll, so later items wait until it is acked or
        // fails. Exhausted items met on the way are moved to failed.
        val it = items.values.iterator()
        while (it.hasNext()) {
            val item = it.next()
            // attempts counts sends. With retries = 2, an item is sent 3 times and dropped at the
            // first due poll after the third send.
            if (item.seq >= 0 && item.attempts > retries) {
                it.remove()
                failed.add(item.control)   // give up on this control
                continue
            }
            // Each send gets a fresh seq, and all of them are kept so a late ack for an earlier
            // send still matches.
            item.seq = seqs.next()
            item.sentSeqs.add(item.seq)
            item.sentAt = now
            item.attempts++
            return Triple(item.control, item.value, item.seq)
        }
        return null
    }

    /** Drain the controls that exhausted their retries. */
    fun takeFailed(): List<Control> {
        // The list is copied before clearing, so the caller's result is unaffected.
        val out = failed.toList()
        failed.clear()
        return out
    }

    /**
     * Remove the pending item when the device acknowledged an attempt. A late
     * ack for an earlier retry's seq of the same item still confirms it.
     */
    fun onAck(seq: Int, control: Int): Control? {
        // The control id must match too. A superseded control has a new Item with empty sentSeqs,
        // so an ack for the old value's seq returns null and leaves the new value pending.
        val item = items.values.find { seq in it.sentSeqs && it.control.id == control } ?: return null
        items.remove(item.control)
        return item.control
    }
}
