/*
 * STAND-IN for the player device, which is another machine and not here: the other end of the
 * remote protocol, built from the project's own remoteprotocol, speaking it over UDP at a
 * loopback address on this machine. It keeps one deck (kind, stems, playing, control values and
 * texts), answers a remote's Hello with that deck, applies and acks the sets a remote may make,
 * and lets standard input play the player's own side. It is not the player.
 */
package com.VelroFen.standin

import com.VelroFen.remotelink.RemoteLanLink
import com.VelroFen.remoteprotocol.Codec
import com.VelroFen.remoteprotocol.Control
import com.VelroFen.remoteprotocol.Message
import com.VelroFen.remoteprotocol.ReplayGuard
import com.VelroFen.remoteprotocol.SeqCounter
import com.VelroFen.remoteprotocol.TextChunks
import com.VelroFen.remoteprotocol.TextField
import com.VelroFen.remoteprotocol.TrackKind
import com.VelroFen.remoteprotocol.Wire
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread

private val TEXT_WORDS = mapOf(
    "song" to TextField.SONG, "next" to TextField.NEXT_SONG, "notes" to TextField.NOTES,
    "kit" to TextField.KIT_NAME, "name" to TextField.DEVICE_NAME, "levels" to TextField.LEVELS,
)

/**
 * Listens on [RemoteLanLink.PORT] at [address] and answers to the sender's address on that port.
 * [args] are the first deck: SONG|LOOP|DRUM|NONE, "stems", "playing", `<control key>=<value>` and
 * `<song|next|notes|kit|name|levels>=<text>`.
 */
class PlayerStandIn(address: String, args: List<String>, private val out: (String) -> Unit = ::println) : Closeable {
    val id = 0x5A11
    var kind = TrackKind.SONG; private set
    private var hasStems = false
    private var playing = false
    val values = LinkedHashMap<Control, Int>()
    private val texts = LinkedHashMap<TextField, String>()
    private val seqs = SeqCounter()
    private val guard = ReplayGuard()
    private var remote: InetAddress? = null
    private val socket = DatagramSocket(null).apply {
        reuseAddress = true
        bind(InetSocketAddress(address, RemoteLanLink.PORT))
    }

    init {
        for (a in args) {
            val (word, value) = a.split('=', limit = 2).let { it[0] to it.getOrNull(1) }
            when {
                value == null -> deck(word)
                word in TEXT_WORDS -> texts[TEXT_WORDS.getValue(word)] = value
                else -> Control.entries.find { it.key == word }?.let { values[it] = it.clamp(value.toInt()) }
            }
        }
        thread(isDaemon = true, name = "player-stand-in") { listen() }
    }

    private fun deck(word: String) = when (word) {
        "stems" -> hasStems = true
        "playing" -> playing = true
        else -> kind = TrackKind.valueOf(word)
    }

    private fun listen() {
        val buf = ByteArray(2048)
        while (!socket.isClosed) {
            val pkt = DatagramPacket(buf, buf.size)
            try { socket.receive(pkt) } catch (_: Exception) { continue }
            val m = Codec.decode(buf.copyOf(pkt.length)) ?: continue
            // The link repeats each datagram; its copies count once.
            if (m.senderId == id || !guard.firstTime(m.senderId, m.seq, System.currentTimeMillis())) continue
            synchronized(this) {
                remote = pkt.address
                when (m) {
                    is Message.Hello -> { sendState(); texts.keys.forEach(::sendText) }
                    is Message.Set -> set(m)
                    else -> {}
                }
            }
        }
    }

    private fun set(m: Message.Set) {
        val c = Control.fromId(m.control)
        when {
            c == null -> out("set: unknown control ${m.control}")
            !c.isLive(kind, hasStems) -> out("set ${c.key}: not live on a $kind deck")
            !c.remoteMayChange(kind) -> out("set ${c.key}: a remote may not change it on a $kind deck")
            else -> {
                values[c] = c.clamp(m.value)
                send(Message.Ack(id, seqs.next(), m.seq, c.id, values.getValue(c)))
                out("set ${c.key} = ${values[c]}")
            }
        }
    }

    private fun sendState() = send(Message.State(id, seqs.next(), kind, hasStems, playing,
        Control.live(kind, hasStems).associate { it.id to (values[it] ?: 0) }))

    // Split into legacy-frame-sized chunks with consecutive seqs, so the receiver can join them.
    private fun sendText(field: TextField) {
        val chunks = TextChunks.split(texts[field].orEmpty(), Codec.maxTextChunk(Wire.HEADER_BYTES + Wire.LEGACY_BODY_BUDGET))
        chunks.forEachIndexed { i, chunk -> send(Message.Text(id, seqs.next(), field, i, chunks.size, chunk)) }
    }

    private fun send(m: Message) {
        val to = remote ?: return out("no remote has spoken yet")
        val data = Codec.encode(m)
        socket.send(DatagramPacket(data, data.size, to, RemoteLanLink.PORT))
    }

    /**
     * The player's own side: `<control key> <value>` sends Changed; `song|next|notes|kit|name|levels
     * <text>` sends that Text; `kind SONG|LOOP|DRUM|NONE [stems] [playing]` sends a State.
     */
    @Synchronized
    fun command(line: String) {
        val words = line.trim().split(' ', limit = 2)
        val rest = words.getOrElse(1) { "" }
        val control = Control.entries.find { it.key == words[0] }
        when {
            words[0] == "kind" -> {
                val w = rest.split(' ')
                hasStems = "stems" in w; playing = "playing" in w
                kind = TrackKind.valueOf(w[0])
                sendState()
            }
            words[0] in TEXT_WORDS -> TEXT_WORDS.getValue(words[0]).let { texts[it] = rest; sendText(it) }
            control != null -> {
                values[control] = control.clamp(rest.trim().toInt())
                send(Message.Changed(id, seqs.next(), control.id, values.getValue(control)))
            }
            else -> out("unknown command: $line")
        }
    }

    override fun close() = socket.close()
}

/** `<address> [deck ...]`, then one command a line on standard input. */
fun main(args: Array<String>) {
    val player = PlayerStandIn(args[0], args.drop(1))
    println("player stand-in on ${args[0]}:${RemoteLanLink.PORT}, ${player.kind} deck ${player.values}")
    generateSequence(::readLine).forEach { runCatching { player.command(it) }.onFailure { e -> println("bad command: ${e.message}") } }
    Thread.currentThread().join()
}
