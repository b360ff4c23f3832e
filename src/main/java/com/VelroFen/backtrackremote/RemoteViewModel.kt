package com.VelroFen.backtrackremote

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import com.VelroFen.remotelink.LinkLog
import com.VelroFen.remotelink.RemoteLink
import com.VelroFen.remotelink.Via
import com.VelroFen.remoteprotocol.Control
import com.VelroFen.remoteprotocol.Crypto
import com.VelroFen.remoteprotocol.Freshness
import com.VelroFen.remoteprotocol.Message
import com.VelroFen.remoteprotocol.SeqCounter
import com.VelroFen.remoteprotocol.SetQueue
import com.VelroFen.remoteprotocol.TextAssembler
import com.VelroFen.remoteprotocol.TextField
import com.VelroFen.remoteprotocol.TrackKind
import java.util.Random
import kotlin.math.roundToInt

/**
 * The state behind the remote screen: we send set commands and listen
 * for the player's state.
 */
class RemoteViewModel(app: Application) : AndroidViewModel(app) {

    companion object {
        private const val TAP_SETTLE_MS = 1500L

        /** Shared instance. */
        private var shared: RemoteViewModel? = null
        /**
         * The first call creates the instance; later calls return it and ignore their argument.
         */
        fun shared(app: Application): RemoteViewModel =
            shared ?: RemoteViewModel(app).also { shared = it }
    }

    private val main = Handler(Looper.getMainLooper())
    private val prefs = app.getSharedPreferences("remote", Context.MODE_PRIVATE)
    private val myId: Int = prefs.getInt("id", 0).let {
        // Stored id 0 means none yet; nextInt(0xFFFE) + 1 gives 1..0xFFFE, so a new id is never 0.
        if (it != 0) it else (Random().nextInt(0xFFFE) + 1).also { n ->
            prefs.edit().putInt("id", n).apply()
        }
    }

    private val link = RemoteLink(app, myId, 5000L) { m, _ -> onMessage(m) }
    private val seqs = SeqCounter()
    private val queue = SetQueue(repeatMs = 800L, retries = 2)
    private val texts = HashMap<TextField, TextAssembler>()
    private val fresh = Freshness()

    // ---- observable state ----

    var kind by mutableStateOf(TrackKind.NONE); private set
    var hasStems by mutableStateOf(false); private set
    var playing by mutableStateOf(false); private set

    var connected by mutableStateOf(false); private set
    var status by mutableStateOf("Starting...")
        private set
    var linkVia by mutableStateOf<Via?>(null); private set
    private var hostName = ""

    var song by mutableStateOf(""); private set
    var nextSong by mutableStateOf(""); private set
    var notes by mutableStateOf(""); private set
    var kitName by mutableStateOf("")
    /** L, R levels from the player. */
    var levels by mutableStateOf<Pair<Float, Float>?>(null); private set

    val values = mutableStateMapOf<Control, Int>()

    /** Convenience getter for a control's current displayed value. */
    fun value(c: Control): Int = values[c] ?: 0

    private var hostId = 0
    private var lastHeard = 0L
    private var lastHello = 0L
    private val startedAt = SystemClock.elapsedRealtime()
    private var ticking = false
    private val tick = object : Runnable {
        override fun run() {
            if (!ticking) return
            // Errors are swallowed so the loop always reschedules itself.
            try { onTick() } catch (_: Exception) {}
            main.postDelayed(this, 100L)
        }
    }

    var needsBluetoothPermission by mutableStateOf(false); private set
    private var permissionAsked = false

    fun start() {
        // A second post would run two tick chains at once.
        if (ticking) return
        ticking = true
        main.post(tick)
        // A tapped tempo whose send pause() cancelled goes out once the taps have settled again.
        if (tapPending) main.postDelayed(sendTap, TAP_SETTLE_MS)
    }

    fun pause() {
        ticking = false
        main.removeCallbacks(tick)
        main.removeCallbacks(sendTap)
        link.stop()
    }

    fun onPermissionAnswered() { permissionAsked = true }

    override fun onCleared() {
        main.removeCallbacks(tick)
        main.removeCallbacks(sendTap)
        link.stop()
    }

    // ---- commands to the player ----

    /** User moved a knob/slider. Applied locally at once, sent with retries. */
    fun set(c: Control, v: Int) {
        if (!connected) return
        if (!c.remoteMayChange(kind)) return
        val cl = c.clamp(v)
        // Shown at once; player values for this control are ignored while the command is pending.
        values[c] = cl
        queue.set(c, cl)
        sendDue(SystemClock.elapsedRealtime())
    }

    private fun sendDue(now: Long) {
        val due = queue.poll(now, seqs) ?: return
        val (ctrl, v, seq) = due
        LinkLog.log("remote $myId: set ${ctrl.key}=$v seq $seq")
        link.send(Message.Set(myId, seq, ctrl.id, v, ByteArray(Crypto.MAC_BYTES)))
    }

    // Over wifi a tapped tempo is sent at once; otherwise it is shown
    // locally and sent once the taps have settled.
    private val tapTimes = ArrayList<Long>()
    private var tapPending = false
    private val sendTap = Runnable {
        // Cleared before sending so player tempo values are taken again; the queued command then
        // holds them off until acked.
        tapPending = false
        set(Control.TEMPO, value(Control.TEMPO))
    }

    fun tapTempo() {
        if (!connected || !Control.TEMPO.remoteMayChange(kind)) return
        val now = SystemClock.elapsedRealtime()
        // A pause of more than 3 s starts a new tap series.
        if (tapTimes.isEmpty() || now - tapTimes.last() > 3000) tapTimes.clear()
        tapTimes.add(now)
        // Keeps the last six taps, so the mean covers at most five intervals.
        while (tapTimes.size > 6) tapTimes.removeAt(0)
        // One tap has no interval yet.
        if (tapTimes.size < 2) return
        // Mean gap over all intervals: taps at 0, 500 and 1000 ms give 1000 / 2 = 500 ms.
        val avg = (tapTimes.last() - tapTimes.first()).toDouble() / (tapTimes.size - 1)
        // Ten times the taps per minute: taps 500 ms apart give 600000 / 500 = 1200.
        val v = Control.TEMPO.clamp((600_000.0 / avg).roundToInt())
        if (!link.wifiActive) {
            values[Control.TEMPO] = v
            tapPending = true
            // Each tap restarts the settle timer, so only the last tapped tempo is sent, 1.5 s
            // after tapping stops.
            main.removeCallbacks(sendTap)
            main.postDelayed(sendTap, TAP_SETTLE_MS)
        } else {
            set(Control.TEMPO, v)
        }
    }

    // ---- the link loop ----

    private fun onTick() {
        val now = SystemClock.elapsedRealtime()
        if (!link.isRunning) link.start()
        // Connected needs at least one State from the host and something heard from it within 30
        // s.
        connected = gotState && now - lastHeard < 30_000
        status = when {
            // Shows the host name, or over wifi the locked peer, and the loss count as lost out of
            // received plus lost.
            connected -> "Connected" + (hostName.ifEmpty { if (link.via == Via.WIFI) link.lockedPeer else null }?.let { " \u00b7 $it" } ?: "") +
                    (if (link.lost > 0) " \u00b7 lost ${link.lost}/${link.received + link.lost}" else "")
            else -> "Looking for the player..."
        }
        linkVia = if (connected) link.via else null
        // Asked at most once, only while unconnected and only 8 s after start.
        needsBluetoothPermission = !permissionAsked && !connected && link.wantsBluetooth &&
            !link.hasBluetoothPermissions && now - startedAt > 8_000
        // After 60 s of silence the host is forgotten, so the next player that speaks can be
        // adopted.
        if (!connected && now - lastHeard > 60_000) { gotState = false; hostId = 0; hostName = "" }

        // Hello heartbeat, sent more often while not connected.
        val hi = if (connected) 6_000L else 1_000L
        if (now - lastHello >= hi) {
            lastHello = now
            link.send(Message.Hello(myId, seqs.next()))
        }

        // Faster repeat with one more retry over wifi than over bluetooth.
        val wifi = link.wifiActive
        // Read again each tick, as the transport can change while running.
        queue.repeatMs = if (wifi) 250L else 800L
        queue.retries = if (wifi) 3 else 2
        sendDue(now)
        // Retries drained without an answer: say so, then send a hello at once.
        val lost = queue.takeFailed()
        if (lost.isNotEmpty()) {
            LinkLog.log("remote $myId: no answer to ${lost.size} command(s) - the player does not obey this remote or is not hearing it")
            status = "No answer from the player"
            // Resets the heartbeat timer so no second hello follows right away.
            lastHello = now
            link.send(Message.Hello(myId, seqs.next()))
        }
    }

    private var gotState = false

    // Only one player is controlled at a time; messages from any other
    // device are ignored once a host is chosen.
    private fun onMessage(m: Message) {
        // Our own messages can come back to us and are dropped.
        if (m.senderId == myId) return
        val fromPlayer = m is Message.State || m is Message.Changed ||
            m is Message.Text || m is Message.Ack
        if (!fromPlayer) return
        // The first player message picks the host.
        if (hostId == 0) hostId = m.senderId
        else if (hostId != m.senderId) return
        lastHeard = SystemClock.elapsedRealtime()
        link.lockPeer(m.senderId)
        val now = lastHeard

        when (m) {
            is Message.State -> {
                // Values and freshness are reset before applying the new ones, so older sequence
                // numbers from the new track are not rejected.
                if (m.kind != kind || m.hasStems != hasStems) {
                    // the track kind changed: old values do not apply
                    values.clear(); fresh.reset()
                }
                kind = m.kind; hasStems = m.hasStems; playing = m.playing
                for ((id, v) in m.values) {
                    val ctrl = Control.fromId(id) ?: continue
                    applyIfFresh(now, ctrl, v, m.seq)
                }
                gotState = true
            }
            is Message.Changed -> {
                val ctrl = Control.fromId(m.control) ?: return
                applyIfFresh(now, ctrl, m.value, m.seq)
            }
            is Message.Ack -> {
                val ctrl = Control.fromId(m.control) ?: return
                // an ack for our pending command settles it; any other ack
                // is treated as a value update
                if (queue.onAck(m.ackSeq, m.control) != null) {
                    // Recording the ack's seq keeps older Changed or State values from overwriting
                    // the acknowledged one.
                    fresh.accept(ctrl.id, m.seq, now)
                    values[ctrl] = m.value
                    // The ack frees the queue, so the next command goes out at once.
                    sendDue(now)
                }
                else applyIfFresh(now, ctrl, m.value, m.seq)
            }
            is Message.Text -> {
                val asm = texts.getOrPut(m.field) { TextAssembler() }
                // Null until every part of the text has arrived.
                val text = asm.add(m) ?: return
                when (m.field) {
                    TextField.SONG -> {
                        // log only when the name actually changes
                        if (text != song) LinkLog.log("remote: song name received '$text'")
                        song = text
                    }
                    TextField.NEXT_SONG -> {
                        if (text != nextSong) LinkLog.log("remote: next name received '$text'")
                        nextSong = text
                    }
                    TextField.NOTES -> notes = text
                    TextField.KIT_NAME -> kitName = text
                    TextField.DEVICE_NAME -> hostName = text
                    TextField.LEVELS -> {
                        // Levels come as "L|R", for example "0.5|0.7" gives (0.5, 0.7); any other
                        // shape or a bad number gives null.
                        val p = text.split('|').takeIf { it.size == 2 }
                        levels = p?.let { it[0].toFloatOrNull()?.let { a -> a to (it[1].toFloatOrNull() ?: return@let null) } }
                    }
                }
            }
            else -> {}
        }
    }

    // A value from the player is taken unless our own command for that
    // control is still pending, a tapped tempo is waiting to be sent, or
    // the value is not newer than what we already have.
    private fun applyIfFresh(now: Long, c: Control, v: Int, seq: Int) {
        if (queue.isPending(c)) return
        if (c == Control.TEMPO && tapPending) return
        if (fresh.accept(c.id, seq, now)) values[c] = v
    }
}
