package com.VelroFen.testing

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Shared test helpers: the main looper in step with real time, and Compose driven by real touches. */

const val PLAYER_ADDRESS = "127.0.0.2"

/** Points the app's LAN link at the loopback player instead of the fixed broadcast and group addresses. */
fun useLoopbackPlayer(context: Context) {
    context.getSharedPreferences("remotelan", Context.MODE_PRIVATE).edit().putString("lan_address", PLAYER_ADDRESS).commit()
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

/** A tap, or with [holdMs] a press held that long, at [at] in the root view. */
fun tap(root: ViewRootForTest, at: Offset, holdMs: Long = 50) {
    val t = SystemClock.uptimeMillis()
    root.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
    idle(holdMs)
    root.view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at.x, at.y, 0))
    idle()
}

fun tap(root: ViewRootForTest, text: String, holdMs: Long = 50) = tap(root, node(root, text).boundsInRoot.center, holdMs)

/** A drag from [from] by [by] in ten moves. */
fun drag(root: ViewRootForTest, from: Offset, by: Offset) {
    val t = SystemClock.uptimeMillis()
    root.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.x, from.y, 0))
    for (i in 1..10) {
        idle(16)
        val p = from + by * (i / 10f)
        root.view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, p.x, p.y, 0))
    }
    val end = from + by
    root.view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, end.x, end.y, 0))
    idle()
}

/** The nodes whose merged text is exactly [text]. */
fun withText(root: ViewRootForTest, text: String): List<SemanticsNode> =
    nodes(root).filter { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
