package com.VelroFen.remotelink

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.VelroFen.remoteprotocol.Message

/**
 * One phone's combined remote link: the Wi-Fi [RemoteLanLink] plus the Bluetooth
 * [RemoteBleLink], with automatic fallback.
 *
 * Bluetooth only switches ON once Wi-Fi has gone quiet, and switches off again as
 * soon as Wi-Fi is heard again.
 */
class RemoteLink(
    private val appContext: Context,
    selfId: Int,
    /** How long the RECEIVE side may hear nothing before it rebuilds its Wi-Fi socket. */
    private val quietRecycleMs: Long = 8_000,
    private val onMessage: (Message, Via) -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    private val lan = RemoteLanLink(appContext, selfId) { m -> receive(m, Via.WIFI) }
    private val ble = RemoteBleLink(appContext) { m, _ -> receive(m, Via.BLUETOOTH) }

    var via: Via? = null
        private set
    var isRunning = false
        private set

    /** Bluetooth runs only while Wi-Fi is quiet. */
    val wifiActive: Boolean get() = isRunning && lanAlive
    val wantsBluetooth: Boolean get() = isRunning && !lanAlive
    val hasBluetoothPermissions: Boolean get() = ble.hasPermissions
    val budget: Int get() = ble.budget

    /** The peer Wi-Fi is currently addressed to, for the banner and the log. */
    val lockedPeer: String? get() = lan.lockedPeer

    /** Point Wi-Fi at this peer NOW - see [RemoteLanLink.lockPeer]. */
    fun lockPeer(senderId: Int) = lan.lockPeer(senderId)

    /** De-dupe: the same message can arrive by both radios. */
    private val recent = HashMap<Long, Long>()
    private var lastLogged: String? = null
    private var lastReceivedAt = 0L
    private var lastRecycleAt = 0L

    /**
     * When a datagram last actually LANDED on Wi-Fi.
     *
     * This is what decides whether Bluetooth is needed, and it is fed by arrivals -
     * not by the socket being bound, since a bound socket can look healthy while
     * nothing arrives.
     */
    private var lanHeardAt = 0L

    /**
     * Zero means Wi-Fi has not been heard since start, so Bluetooth comes up on the first tick.
     */
    private val lanAlive: Boolean
        get() = lanHeardAt != 0L && SystemClock.elapsedRealtime() - lanHeardAt < LAN_ALIVE_MS

    /** peer -> last seq seen, for drop counting (8-bit wraparound). */
    private val lastSeq = HashMap<Int, Int>()

    /** Gaps not yet resolved, keyed by sender<<8|seq and stamped with when they
     *  were first seen, so a message still missing a moment later can be counted. */
    private val missing = HashMap<Int, Long>()

    var received = 0
        private set
    var lost = 0
        private set

    fun start() {
        if (isRunning) return
        isRunning = true
        LinkLog.init(appContext)
        LinkLog.log("link start")
        lan.start()
        // Bluetooth is NOT started here. It is started and stopped by the Wi-Fi
        // health check below: up while Wi-Fi is quiet, down as soon as it hears
        // anything again.
        main.post(tick)
    }

    fun stop() {
        // Cleared first, so arrivals from either radio during teardown are dropped by the guard in
        // receive().
        isRunning = false
        main.removeCallbacks(tick)
        lan.stop()
        ble.stop()
        // Reset so a restart treats Wi-Fi as quiet until a datagram actually lands.
        lanHeardAt = 0
        recent.clear()
        via = null
        lastSeq.clear()
        missing.clear()
        received = 0; lost = 0; lastReceivedAt = 0; lastRecycleAt = 0
    }

    private val tick = object : Runnable {
        override fun run() {
            if (!isRunning) return
            if (lanAlive) {
                if (ble.isRunning) ble.stop()
            } else if (!ble.isRunning) {
                // Wi-Fi has gone quiet - fall back to Bluetooth rather than leave the
                // phone with no remote at all.
                ble.start()
            }

            // Settle gaps that have had time to fill. A datagram from behind still
            // gets its slot back if it lands late; only the rest are counted.
            val settled = missing.entries.filter {
                // A gap is counted as lost only once it has stayed unfilled for 3 s. With the 1 s
                // tick, that is 3 to 4 s after it was first seen.
                SystemClock.elapsedRealtime() - it.value > 3_000
            }
            if (settled.isNotEmpty()) {
                settled.forEach { missing.remove(it.key) }
                lost += settled.size
                LinkLog.log("${settled.size} message(s) never arrived, total lost $lost of ${received + lost}")
            }

            // The receiver watches its own silence: once nothing has arrived for
            // [quietRecycleMs], it rebuilds its Wi-Fi receive socket, at most once
            // per that interval.
            val now = SystemClock.elapsedRealtime()
            // There is no rebuild before the first message ever arrives. lastRecycleAt keeps
            // rebuilds at least quietRecycleMs apart while the silence lasts.
            if (lastReceivedAt != 0L && now - lastReceivedAt > quietRecycleMs &&
                now - lastRecycleAt > quietRecycleMs
            ) {
                lastRecycleAt = now
                LinkLog.log("quiet for ${now - lastReceivedAt} ms - rebuilding the Wi-Fi receive socket")
                lan.recycle()
            }

            // Log the state whenever it CHANGES, so a field log shows exactly when
            // each radio came and went.
            val state = "lock=${lan.lockedPeer} lan=$lanAlive ble=${ble.isRunning}"
            if (state != lastLogged) {
                lastLogged = state
                LinkLog.log("link: $state")
            }
            // One-second cadence, so Bluetooth switching and loss counting react no faster than
            // this.
            main.postDelayed(this, 1_000)
        }
    }

    /** Send over whichever radios are up. Coalescible sends are keyed by [key]. */
    fun send(m: Message, priority: Boolean = false, key: Int? = null) {
        if (!isRunning) return
        lan.send(m)
        // Wi-Fi always gets the message, even while quiet. Bluetooth adds a second copy, so a peer
        // may receive it twice.
        if (ble.isRunning) ble.send(m, priority, key)
    }

    private fun receive(m: Message, v: Via) {
        if (!isRunning) return
        val now = SystemClock.elapsedRealtime()
        // A message over Wi-Fi is what justifies standing Bluetooth down - and it
        // is recorded whether or not it is new to us.
        if (v == Via.WIFI) lanHeardAt = now

        // De-dupe (5 s window), based on sender, kind and seq.
        val key = (m::class.simpleName.hashCode().toLong() and 0xffff shl 24) or
            (m.senderId.toLong() shl 40) or (m.seq.toLong() and 0xff)
        // Expired entries go first, so a seq that wraps round after more than 5 s is taken as new.
        // The key holds the 16-bit class-name hash in bits 24-39, the sender from bit 40 up and
        // the 8-bit seq in the low byte.
        recent.entries.removeIf { now - it.value > DEDUPE_MS }
        // put() refreshes the stamp even for a duplicate, so repeats keep extending the 5 s
        // window.
        if (recent.put(key, now) != null) return
        received++

        // After more than 2.5 s of silence, say so, and over which link the next
        // message came.
        if (lastReceivedAt != 0L && now - lastReceivedAt > 2_500) {
            LinkLog.log("gap ${now - lastReceivedAt} ms with nothing received (then ${m::class.simpleName} via $v)")
        }
        lastReceivedAt = now
        // This runs before via is updated below, so it logs only when the radio changes.
        if (via != v) LinkLog.log("messages now arrive via $v")

        // Drop counting. A packet that has ARRIVED is no longer missing, whichever
        // radio brought it.
        missing.remove((m.senderId shl 8) or (m.seq and 0xff))

        // Only a gap of up to 40 messages is counted as missing; a larger jump is
        // not treated as loss.
        val last = lastSeq[m.senderId]
        if (last != null) {
            // Counts the messages skipped between last and this seq, modulo 256. Example: last 250
            // and seq 2 give 7 (251-255, 0, 1). A repeat gives 255 and a backward hop such as 10
            // then 9 gives 254, so neither records a gap.
            val gap = (m.seq - last - 1) and 0xff
            if (gap in 1..40) {
                for (s in 1..gap) missing[(m.senderId shl 8) or ((last + s) and 0xff)] = now
            }
        }

        // Only a forward step (1..128) moves the baseline; a backward hop is ignored.
        if (last != null) {
            // Example: last 10 and seq 5 give delta 251, a backward hop. Seq 12 gives 2, which is
            // forward.
            val delta = (m.seq - last) and 0xff
            val forward = delta != 0 && delta < 129
            if (forward) lastSeq[m.senderId] = m.seq
        } else {
            lastSeq[m.senderId] = m.seq   // first message from this sender
        }

        // Only set for messages that passed de-dupe.
        via = v
        onMessage(m, v)
    }

    companion object {
        private const val DEDUPE_MS = 5_000L

        /** How long a Wi-Fi ARRIVAL keeps Wi-Fi counted as alive. */
        private const val LAN_ALIVE_MS = 20_000L
    }
}
