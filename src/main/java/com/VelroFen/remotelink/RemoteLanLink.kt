/*
 * Sends encoded messages over UDP and receives them on a multicast group, delivering each received
 * message to a callback on the main thread. start() takes a non-reference-counted multicast lock
 * and launches a receive loop on an IO coroutine, and stop() releases the lock and cancels that
 * loop. send() encodes the message on the caller's thread, then sends it from a fresh socket
 * either to the locked peer alone or to broadcast, group, subnet-broadcast, recently heard and
 * remembered addresses, repeating after short pauses. The receive loop records each sender's
 * source address, which lockPeer() and peerTargets() read later.
 */
package com.VelroFen.remotelink

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.VelroFen.remoteprotocol.Codec
import com.VelroFen.remoteprotocol.Message
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * LAN-Transport: Senden per UDP an Broadcast-, Gruppen- und bekannte Peer-Adressen,
 * Empfang auf einer gemeinsamen Multicast-Gruppe (mit Multicastlock).
 */
class RemoteLanLink(
    private val context: Context,
    private val selfId: Int,
    private val onMessage: (Message) -> Unit,
) {
    companion object {
        const val PORT = 45872
        private const val GROUP = "239.255.45.88"
        private const val TAG = "RemoteLanLink"
        /**
         * lockedPeer honours a lock for this many ms, peerTargets drops peers silent for longer
         * than PEER_KEEP_MS, and the receive socket is reopened after SOCKET_LIFETIME_MS.
         */
        private const val LOCK_HOLD_MS = 15000L
        private const val PEER_KEEP_MS = 600000L
        private const val SOCKET_LIFETIME_MS = 60000L
    }

    /**
     * SupervisorJob keeps a failure in one launched send or listen coroutine from cancelling the
     * others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Used only to hand received messages to onMessage on the main looper.
     */
    private val main = Handler(Looper.getMainLooper())
    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var listenJob: Job? = null
    private var multicastLock: WifiManager.MulticastLock? = null

    // Zuletzt gesehene Peers (IP → Zeitpunkt des letzten Pakets)
    private val peers = ConcurrentHashMap<String, Long>()

    // Letzte Quelladresse pro Sender
    private val senderIps = ConcurrentHashMap<Int, String>()

    // Zuletzt gesperrter Peer, auch über Neustarts hinweg gemerkt
    private val prefs: SharedPreferences = context.getSharedPreferences("remotelan", Context.MODE_PRIVATE)
    /**
     * Loaded once at construction and updated by lockPeer; send() adds it to the targets whenever
     * no peer is locked.
     */
    @Volatile private var remembered: String? = prefs.getString("last_peer", null)

    // Gesetzt ersetzt diese eine Adresse alle festen Ziele (Broadcast, Gruppe, Subnetz-Broadcasts).
    private val fixedAddress: String? = prefs.getString("lan_address", null)

    /**
     * Volatile because it is read from IO coroutines and from main-thread posts as well as the
     * caller's thread.
     */
    @Volatile var isRunning: Boolean = false
        private set

    fun start() {
        // A second start() while running is a no-op, so only one receive loop and one lock exist.
        if (isRunning) return
        isRunning = true
        try {
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            multicastLock = wm.createMulticastLock("remotelan").apply {
                // Not reference-counted, so the single release() in stop() frees the lock no
                // matter how often it was acquired.
                setReferenceCounted(false); acquire()
            }
        } catch (e: Exception) { Log.w(TAG, "multicast lock: ${e.message}") }
        listenJob = scope.launch { listenLoop() }
    }

    fun stop() {
        // Clearing the lock means a later start() sends to the broadcast targets again instead of
        // an old peer.
        lockedIp = null
        isRunning = false
        try { multicastLock?.release() } catch (_: Exception) {}
        multicastLock = null
        listenJob?.cancel(); listenJob = null
    }

    fun send(m: Message) {
        if (!isRunning) return
        val data = Codec.encode(m)
        // Read once here, so the choice between locked and broadcast sending stays fixed for the
        // whole burst even if the lock expires during the pauses.
        val locked = lockedPeer
        scope.launch {
            // Socket an die Wi-Fi-Schnittstelle binden; schlägt das fehl, geht
            // das Paket über das Standardnetz raus.
            val sock = try { DatagramSocket() } catch (e: Exception) {
                LinkLog.log("send failed: ${e.message}"); return@launch
            }
            try {
                try { wifiNetwork()?.bindSocket(sock) } catch (e: Exception) {
                    LinkLog.log("send: binding to Wi-Fi failed (${e.message}) - sending on the default network")
                }
                sock.setBroadcast(true)
                // Gesperrter Peer: nur an ihn. Sonst an Broadcast-/Gruppenadressen,
                // bekannte Peers und den gemerkten letzten Peer.
                val targets = if (locked != null) listOfNotNull(addressOf(locked))
                else broadcastTargets() + peerTargets() + listOfNotNull(remembered?.let { addressOf(it) })
                // Wiederholungen nach diesen Pausen (ms)
                val delays = if (locked != null) longArrayOf(50L, 100L) else longArrayOf(30L)
                // Packets go out at 0 ms, then after each pause: locked at about 0, 50 and 150 ms,
                // unlocked at about 0 and 30 ms. If the locked address cannot be resolved, targets
                // is empty and nothing is sent.
                targets.forEach { trySend(sock, data, it) }
                for (d in delays) {
                    delay(d)
                    targets.forEach { trySend(sock, data, it) }
                }
            } catch (e: Exception) {
                // broadcastTargets() can throw for an unresolvable fixed address, which lands here
                // and drops the whole burst.
                LinkLog.log("send failed: ${e.message}")
            } finally {
                // Each send() uses its own socket, closed after the last repetition.
                sock.close()
            }
        }
    }

    /** Genau ein UDP-Paket an genau eine Adresse; Fehler werden höchstens alle 5 s geloggt. */
    private fun trySend(sock: DatagramSocket, data: ByteArray, addr: InetAddress) {
        try {
            // Always sent to PORT, the same port the receive socket binds.
            sock.send(DatagramPacket(data, data.size, addr, PORT))
        } catch (e: Exception) {
            val now = SystemClock.elapsedRealtime()
            // Counts every failure, including those not logged, so the logged total covers the
            // suppressed ones too.
            sendErrors++
            if (now - sendErrorLoggedAt > 5_000) {
                sendErrorLoggedAt = now
                LinkLog.log("send to ${addr.hostAddress} failed: ${e.message} ($sendErrors so far)")
            }
        }
    }
    private var sendErrorLoggedAt = 0L
    private var sendErrors = 0

    /**
     * Der gesperrte Peer: bis LOCK_HOLD_MS nach lockPeer wird nur dorthin gesendet.
     */
    @Volatile private var lockedIp: String? = null
    @Volatile private var lockedAt = 0L
    /**
     * Example: locked at elapsed 1000 ms, the address is returned up to 15999 ms and null from
     * 16000 ms, since 16000 - 1000 is not below 15000.
     */
    val lockedPeer: String? get() =
        if (lockedIp != null && SystemClock.elapsedRealtime() - lockedAt < LOCK_HOLD_MS)
            lockedIp else null
    /**
     * Does nothing for a sender not yet heard by the receive loop; the address is written to
     * preferences only when it differs from the remembered one.
     */
    fun lockPeer(senderId: Int) {
        senderIps[senderId]?.let {
            lockedIp = it; lockedAt = SystemClock.elapsedRealtime()
            if (it != remembered) {
                remembered = it
                prefs.edit().putString("last_peer", it).apply()
            }
        }
    }
    /**
     * Erzwingt, dass der Empfangs-Socket neu geöffnet wird, und hebt die Sperre auf.
     */
    fun recycle() { lockedIp = null; recycleRequested = true }
    /**
     * Read by the receive loop on an IO thread and reset to false there each time a new socket has
     * been set up.
     */
    @Volatile private var recycleRequested = false

    private fun addressOf(ip: String): InetAddress? =
        try { InetAddress.getByName(ip) } catch (_: Exception) { null }

    /**
     * Each outer pass opens, binds and joins a socket, then receives until stop, recycle() or the
     * socket lifetime ends; any setup failure is logged and retried after 3 s.
     */
    private suspend fun listenLoop() {
        while (currentCoroutineContext().isActive && isRunning) {
            try {
                // Empfangs-Socket möglichst an Wi-Fi binden.
                val sock = MulticastSocket(null).apply {
                    // The socket was created unbound so that address reuse and the network binding
                    // can be applied before bind(); reuse lets the reopened socket bind the same
                    // port.
                    reuseAddress = true
                    try { wifiNetwork()?.bindSocket(this) } catch (e: Exception) {
                        LinkLog.log("bind receive socket to Wi-Fi failed: ${e.message}")
                    }
                    // receive() wakes every 2 s so the loop conditions are checked even when no
                    // packets arrive.
                    soTimeout = 2000
                    // Closing here releases the unbound socket before the exception reaches the
                    // outer catch and its 3 s retry pause.
                    try { bind(InetSocketAddress(PORT)) } catch (e: Exception) { close(); throw e }
                }
                try {
                    // Gruppe auf der Wi-Fi-Schnittstelle beitreten, sonst auf der Standardroute.
                    val addr = InetAddress.getByName(fixedAddress ?: GROUP)
                    val iface = wifiNetwork()?.let { connectivity.getLinkProperties(it)?.interfaceName }
                        ?.let { NetworkInterface.getByName(it) }
                    // Join failures are only logged; the socket still receives packets addressed
                    // to PORT directly or by broadcast.
                    if (iface != null) sock.joinGroup(InetSocketAddress(addr, 0), iface)
                    else sock.joinGroup(addr)
                } catch (e: Exception) { Log.w(TAG, "join group: ${e.message}") }
                recycleRequested = false
                val t0 = System.currentTimeMillis()
                var lastPkt = t0
                var count = 0
                // use() closes the socket when the inner loop ends, before the outer loop opens a
                // new one.
                sock.use { s ->
                    val buf = ByteArray(2048)
                    // Socket wird nach SOCKET_LIFETIME_MS oder auf recycle() hin neu geöffnet.
                    while (currentCoroutineContext().isActive && isRunning && !recycleRequested &&
                        System.currentTimeMillis() - t0 < SOCKET_LIFETIME_MS) {
                        val pkt = DatagramPacket(buf, buf.size)
                        try {
                            s.receive(pkt)
                        } catch (_: SocketTimeoutException) {
                            // Timeout, damit die Schleifenbedingungen regelmäßig geprüft werden.
                            continue
                        }
                        // The shared buffer is trimmed to this datagram's length; datagrams longer
                        // than 2048 bytes arrive truncated, and undecodable ones are skipped
                        // uncounted.
                        val m = Codec.decode(buf.copyOf(pkt.length)) ?: continue
                        // Own messages returning via broadcast or multicast loopback are ignored.
                        if (m.senderId == selfId) continue
                        count++
                        lastPkt = System.currentTimeMillis()
                        pkt.address?.hostAddress?.let { ip ->
                            peers[ip] = System.currentTimeMillis()
                            // Keeps the newest source address per sender, which lockPeer uses.
                            senderIps[m.senderId] = ip
                        }
                        // Checked again when the post runs, so messages queued before stop() are
                        // not delivered.
                        main.post { if (isRunning) onMessage(m) }
                    }
                    val t1 = System.currentTimeMillis()
                    LinkLog.log("receive socket closed after ${t1 - t0} ms: $count packets, last one ${t1 - lastPkt} ms before closing, recycle=$recycleRequested")
                }
            } catch (e: Exception) {
                Log.w(TAG, "listen: ${e.message}")
                delay(3000)
            }
        }
    }

    /** Wi-Fi-Netz (für Binding). */
    private fun wifiNetwork(): Network? {
        // Returns the first network with Wi-Fi transport, or null, in which case callers fall back
        // to the default network or default group join.
        return connectivity.allNetworks.firstOrNull { n ->
            connectivity.getNetworkCapabilities(n)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    }

    /**
     * Bekannte Peers (haben gesendet) — veraltete (älter als PEER_KEEP_MS) raus.
     */
    private fun peerTargets(): List<InetAddress> {
        val now = System.currentTimeMillis()
        // Uses wall-clock time like the receive loop: a peer last heard at time 0 is removed once
        // now exceeds 600000 ms.
        peers.entries.removeIf { now - it.value > PEER_KEEP_MS }
        // Nicht auflösbare Einträge einzeln überspringen.
        return peers.keys.mapNotNull { try { InetAddress.getByName(it) } catch (_: Exception) { null } }
    }

    // ── Targets: globaler und Subnetz-Broadcast plus Multicast-Gruppe ─────────
    @Throws(UnknownHostException::class)
    private fun broadcastTargets(): List<InetAddress> {
        // A configured address replaces global broadcast, group and subnet broadcasts entirely.
        fixedAddress?.let { return listOf(InetAddress.getByName(it)) }
        val t = mutableListOf<InetAddress>(
            InetAddress.getByName("255.255.255.255"),
            InetAddress.getByName(GROUP)
        )
        val net = wifiNetwork() ?: return t
        val lp = connectivity.getLinkProperties(net) ?: return t
        for (la in (lp.linkAddresses ?: emptyList<LinkAddress>())) {
            val a = la.address
            if (a is Inet4Address) {
                val pl = la.prefixLength
                // Prefixes 31 and 32 have no broadcast address and 0 would cover every address, so
                // only 1 to 30 are used.
                if (pl in 1..30) {
                    val ip = java.nio.ByteBuffer.wrap(a.address).int
                    val mask = -1 shl (32 - pl)
                    val bcast = ip or mask.inv()
                    val ba = java.nio.ByteBuffer.allocate(4).putInt(bcast).array()
                    t.add(InetAddress.getByAddress(ba))
                }
            }
        }
        // Removes duplicates, such as two addresses of the same subnet yielding the same broadcast
        // address.
        return t.distinct()
    }
}
