package com.VelroFen.testing

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.VelroFen.remoteprotocol.Codec
import com.VelroFen.remoteprotocol.Message
import com.VelroFen.remotelink.RemoteLanLink
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration

/** Shared test helpers: the main looper in step with real time, and Compose driven by real touches. */

const val PLAYER_ADDRESS = "127.0.0.2"

/** Points the app's LAN link at the loopback player instead of the fixed broadcast and group addresses. */
fun useLoopbackPlayer(context: Context) {
    context.getSharedPreferences("remotelan", Context.MODE_PRIVATE).edit().putString("lan_address", PLAYER_ADDRESS).commit()
}

/** A datagram from the player's address to the app's port, as another sender or out of turn, or a broadcast. */
fun sendAsPlayer(m: Message, to: InetAddress = InetAddress.getLoopbackAddress()) = DatagramSocket(InetSocketAddress(PLAYER_ADDRESS, 0)).use {
    val d = Codec.encode(m)
    it.broadcast = true
    it.send(DatagramPacket(d, d.size, to, RemoteLanLink.PORT))
}

/** A player's advertisement carrying [m], as the Bluetooth scan reports it. */
fun advertisement(adapter: BluetoothAdapter, m: Message): ScanResult {
    val payload = Codec.encode(m)
    val record = byteArrayOf((payload.size + 3).toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte()) + payload
    return ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), -50, 0L)
}

/** Runs the main looper in step with real time until [done] or [ms] pass; returns [done]. */
fun runUntil(ms: Long = 5_000, done: () -> Boolean = { false }): Boolean {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        if (done()) return true
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
    return done()
}

/** From here on frames come with the clock, so an endless animation cannot spin the looper. */
fun framesWithTheClock() = ShadowChoreographer.setPaused(true)

fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun composeRoot(v: View): ViewRootForTest {
    if (v is ViewRootForTest) return v
    if (v is ViewGroup) for (i in 0 until v.childCount) runCatching { return composeRoot(v.getChildAt(i)) }
    throw NoSuchElementException("no compose root")
}

/** The semantics nodes, laid out first as the test rule would, since no frame draws here. */
fun nodes(root: ViewRootForTest, merged: Boolean = true): List<SemanticsNode> =
    root.also { it.measureAndLayoutForTest() }.semanticsOwner.getAllSemanticsNodes(mergingEnabled = merged)

fun texts(root: ViewRootForTest): List<String> =
    nodes(root).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

/** The node whose merged text or content description contains [text]. */
fun node(root: ViewRootForTest, text: String): SemanticsNode = nodes(root).first { n ->
    n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { text in it.text } ||
        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { text in it }
}

private fun touch(root: ViewRootForTest, down: Long, action: Int, at: Offset) {
    val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.x, at.y, 0)
    e.source = InputDevice.SOURCE_TOUCHSCREEN
    root.view.dispatchTouchEvent(e)
}

/** A tap, or with [holdMs] a press held that long, at [at] in the root view. */
fun tap(root: ViewRootForTest, at: Offset, holdMs: Long = 50) {
    val t = SystemClock.uptimeMillis()
    touch(root, t, MotionEvent.ACTION_DOWN, at)
    // Compose's press timeouts run on real time.
    runUntil(holdMs)
    touch(root, t, MotionEvent.ACTION_UP, at)
    idle()
}

fun tap(root: ViewRootForTest, text: String, holdMs: Long = 50) = tap(root, node(root, text).boundsInRoot.center, holdMs)

/** A drag from [from] by [by] in ten moves. */
fun drag(root: ViewRootForTest, from: Offset, by: Offset) {
    val t = SystemClock.uptimeMillis()
    touch(root, t, MotionEvent.ACTION_DOWN, from)
    for (i in 1..10) {
        idle(16)
        touch(root, t, MotionEvent.ACTION_MOVE, from + by * (i / 10f))
    }
    touch(root, t, MotionEvent.ACTION_UP, from + by)
    idle()
}

/** The nodes whose merged text is exactly [text]. */
fun withText(root: ViewRootForTest, text: String): List<SemanticsNode> =
    nodes(root).filter { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
