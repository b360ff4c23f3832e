/*
 * Drives each widget of the player's library through taps, holds and drags in a Robolectric
 * activity, and checks the values its callbacks report, plus direct checks of KeyTransposer and
 * flexCellWidths. show() builds a fresh ComponentActivity for each call and keeps its controller
 * in screens so tearDown can shut every one down. It then sets the content and returns the Compose
 * root that the tap, drag and withText helpers work on. Each test binds the widget to a local
 * state or list and asserts on it after every gesture, as a caller binding it to state would.
 */
package com.VelroFen.backtrackplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewConfiguration
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.dp
import com.VelroFen.testing.composeRoot
import com.VelroFen.testing.drag
import com.VelroFen.testing.framesWithTheClock
import com.VelroFen.testing.idle
import com.VelroFen.testing.node
import com.VelroFen.testing.nodes
import com.VelroFen.testing.tap
import com.VelroFen.testing.texts
import com.VelroFen.testing.withText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    /**
     * Grows with every show(); activity always reads the newest entry, so a test that calls show()
     * twice works on its latest screen.
     */
    private val screens = mutableListOf<ActivityController<ComponentActivity>>()
    private val activity get() = screens.last().get()

    // Compose's dispatcher outlives a test: the compositions end while the looper still runs.
    @After fun tearDown() = screens.forEach { it.pause().stop().destroy(); idle() }

    private fun show(content: @Composable () -> Unit): ViewRootForTest {
        screens += Robolectric.buildActivity(ComponentActivity::class.java).setup()
        framesWithTheClock()
        activity.setContent { MaterialTheme { content() } }
        // Lets the first composition and layout finish before the root's semantics are read.
        idle()
        return composeRoot(activity.window.decorView)
    }

    /**
     * single() fails the test if the text is missing or appears more than once.
     */
    private fun center(root: ViewRootForTest, text: String) = withText(root, text).single().boundsInRoot.center

    @Test fun plusMinusCellStepsStopsAtItsBoundsAndChangesOnADrag() {
        var v by mutableIntStateOf(4)
        val root = show { PlusMinusCell(v, { v = it }, 0, 5, label = "GAIN") }
        tap(root, center(root, "+"))
        assertEquals(5, v)
        tap(root, center(root, "+"))
        assertEquals(5, v)
        tap(root, center(root, "-"))
        assertEquals(4, v)
        // Past the touch slop, every 6 px down is a step down.
        drag(root, center(root, "GAIN"), Offset(0f, ViewConfiguration.get(activity).scaledTouchSlop + 19f))
        // 19 px past the slop is three whole 6 px steps, so 4 drops to 1.
        assertEquals(1, v)
        drag(root, center(root, "GAIN"), Offset(0f, -100f))
        // 100 px up is far more than the four steps to 5, so the value stops at the maximum.
        assertEquals(5, v)
    }

    @Test fun continuousCellRepeatsWhileHeldAndCommitsAScrubOnDragEnd() {
        var v by mutableFloatStateOf(10f)
        val calls = mutableListOf<Float>()
        val root = show {
            ContinuousPlusMinusCell(v, { calls += it; v = it }, 0f, 300f, unit = "BPM",
                dragToScrub = true, commitOnlyOnDragEnd = true)
        }
        // Held: a step at once, another after 300 ms, and the long press sets 0 on the way.
        tap(root, center(root, "+"), holdMs = 1_000)
        // From 10: the first step gives 11 at once and the repeat after 300 ms gives 12; further
        // repeats and the long press's 0 make up the rest.
        assertEquals(listOf(11f, 12f), calls.take(2))
        assertTrue(calls.toString(), 0f in calls && calls.size >= 4)
        val held = v
        calls.clear()
        // The label shows the value as whole BPM with its unit. With commitOnlyOnDragEnd the scrub
        // arrives as one call at the end of the drag, so the list holds the single final value
        // rather than each step on the way.
        drag(root, center(root, "${held.toInt()} BPM"), Offset(ViewConfiguration.get(activity).scaledTouchSlop + 37f, 0f))
        assertEquals(listOf(held + 6f), calls)
    }

    @Test fun keySelectCellShowsTheTransposedKeyAndGoesBackThroughToC() {
        val got = mutableListOf<Int>()
        var resets = 0
        val root = show {
            KeySelectCell(1, { got += it }, 0, false, { resets++ }, Modifier.size(300.dp, 160.dp),
                buttonWidth = 40.dp, contentWidth = 120.dp, pitch = 2)
        }
        // A with the pitch up two shows B.
        val lit = nodes(root).filter { it.config.getOrNull(SemanticsProperties.Selected) == true }
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        // Two selected nodes carry text, the key name and an empty one.
        assertEquals(listOf("B", ""), lit)
        // Sorted top, then left, so an index is a fixed place in reading order.
        val buttons = withText(root, "┣").sortedWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left }))
        assertEquals(5, buttons.size)
        // The flat column on the shown B is Bb, which without the pitch shift is G#.
        tap(root, buttons[2].boundsInRoot.center)
        // The callback gets the untransposed key, not the one shown; the reset callback stays
        // untouched.
        assertEquals(listOf(7), got)
        assertEquals(0, resets)
    }

    @Test fun keySelectCellIndexFormWrapsAndADoubleTapHoldsTheNextStep() {
        var index by mutableIntStateOf(0)
        var selects = 0
        val root = show { KeySelectCell(index, { index = it }, "KEY", { selects++ }) }
        tap(root, center(root, "-"))
        // The index form wraps: one step down from 0 lands on 95, and one step up from 95 returns
        // to 0.
        assertEquals(95, index)
        tap(root, center(root, "+"))
        assertEquals(0, index)
        val key = node(root, "KEY").boundsInRoot.center
        tap(root, key); tap(root, key)
        idle(400)
        // Two quick taps on the label give one select once 400 ms have passed.
        assertEquals(1, selects)
        tap(root, center(root, "+"))
        // After the double tap the first + is swallowed and the index stays 0; the next + steps it
        // to 1.
        assertEquals(0, index)
        tap(root, center(root, "+"))
        assertEquals(1, index)
    }

    @Test fun parameterGridZonesLongPressAndMute() {
        // LOW takes the band's default range; VOX runs from -26 to 6 and, with
        // allowMuteOnLongClick, mutes at -26.
        val bands = mutableStateListOf(GridBand("LOW", 3), GridBand("VOX", -20, -26, 6))
        val root = show {
            ParameterGrid(bands, { i, v -> bands[i] = bands[i].copy(value = v) }, allowMuteOnLongClick = true)
        }
        val plus = withText(root, "+").sortedBy { it.boundsInRoot.left }
        // The minus buttons are labelled with a dash character, not a hyphen.
        val minus = withText(root, "—").sortedBy { it.boundsInRoot.left }
        tap(root, plus[0].boundsInRoot.center)
        assertEquals(4, bands[0].value)
        tap(root, minus[0].boundsInRoot.center)
        assertEquals(3, bands[0].value)
        tap(root, plus[0].boundsInRoot.center, holdMs = 700)
        // A long hold on + sends the band to 0, not a further step.
        assertEquals(0, bands[0].value)
        tap(root, minus[1].boundsInRoot.center, holdMs = 700)
        assertEquals(-26, bands[1].value)
        assertTrue(texts(root).toString(), "-∞" in texts(root))
        tap(root, minus[1].boundsInRoot.center, holdMs = 700)
        // Held on minus, VOX goes to its -26 minimum and reads -∞; held again, it returns to 0.
        assertEquals(0, bands[1].value)
    }

    @Test fun eqSectionRoutesItsBandsAndThePitchCell() {
        val eq = mutableStateListOf(0, 0, 0)
        var pitch by mutableIntStateOf(0)
        val root = show {
            EqSection(320, eq[0], { eq[0] = it }, eq[1], { eq[1] = it }, eq[2], { eq[2] = it },
                100f, 1000f, 2500f, 1f, pitch = pitch, onPitchChange = { pitch = it })
        }
        // Band frequencies are shown in Hz below 1000 and in kHz from 1000 up, with 2500 showing
        // as 2.5kHz.
        assertTrue(texts(root).containsAll(listOf("100Hz", "1kHz", "2.5kHz", "PITCH")))
        val plus = withText(root, "+").sortedWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left }))
        for (i in 0..2) tap(root, plus[i].boundsInRoot.center)
        tap(root, plus[1].boundsInRoot.center)
        // The first three + buttons in reading order are the bands, so one tap each and a second
        // tap on the middle band give 1, 2, 1.
        assertEquals(listOf(1, 2, 1), eq.toList())
        tap(root, plus[3].boundsInRoot.center)
        // The fourth + is the pitch cell's and leaves the bands alone.
        assertEquals(1, pitch)
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun embossedBrandBackgroundDrawsItsText() {
        fun draw(text: String): Bitmap {
            show { EmbossedBrandBackground(Modifier.size(200.dp), text) }
            idle(100)
            val v = activity.window.decorView
            return Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        }
        // Each draw() calls show() and so builds a new activity. The same text twice must give
        // identical pixels, and an empty text must differ from it.
        assertTrue(draw("BACK TRACK PLAYER").sameAs(draw("BACK TRACK PLAYER")))
        assertTrue(!draw("").sameAs(draw("BACK TRACK PLAYER")))
    }

    @Test fun keyTransposer() {
        // Moving key 1 down a semitone gives key 7 with accidental 1, matching the key cell test
        // above.
        assertEquals(Triple(7, 1, false), KeyTransposer.transpose(1, 0, false, -1))
        assertEquals(Triple(2, 0, true), KeyTransposer.transpose(1, 0, true, 2))
        assertEquals(Triple(0, 0, false), KeyTransposer.transpose(0, 1, true, 3))
        assertEquals("Bbm", KeyTransposer.formatKey(2, 2, true))
        assertEquals("C#", KeyTransposer.formatKey(2, 0, false, 2))
        assertNull(KeyTransposer.formatKey(0, 0, false))
        for (p in -5..5) {
            val t = KeyTransposer.transpose(4, 1, false, p)
            // For every pitch from -5 to 5, toC undoes transpose exactly.
            assertEquals(Triple(4, 1, false), KeyTransposer.toC(t.first, t.second, t.third, p))
        }
        // Choosing the accidental already set clears it to 0; choosing a different one replaces
        // it.
        assertEquals(0, KeyTransposer.newAccidental(1, 1))
        assertEquals(2, KeyTransposer.newAccidental(1, 2))
        assertEquals(1, KeyTransposer.newAccidental(0, 1))
    }

    @Test fun flexCellWidthsTrimsAsItsCommentSays() {
        // At 300 dp both preferred widths fit and come back unchanged. At 150 dp the pair becomes
        // 40 and 68 dp, and at 50 dp it stops at 40 and 64 dp. An unbounded width still gives a
        // non-zero first width.
        assertEquals(40.dp to 68.dp, flexCellWidths(150.dp, 64.dp, 100.dp))
        assertEquals(64.dp to 100.dp, flexCellWidths(300.dp, 64.dp, 100.dp))
        assertEquals(40.dp to 64.dp, flexCellWidths(50.dp, 64.dp, 100.dp))
        assertNotEquals(0.dp, flexCellWidths(androidx.compose.ui.unit.Dp.Infinity, 64.dp, 100.dp).first)
    }
}
