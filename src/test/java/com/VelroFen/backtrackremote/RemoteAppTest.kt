/*
 * Runs the remote app end to end under Robolectric against a PlayerStandIn on the loopback
 * address. The activity is launched from the manifest's launcher intent, the shown texts are
 * polled until the player's state appears, and gestures are checked to reach the player as changed
 * values. setUp clears RemoteViewModel's static shared field through reflection so each test
 * builds its own view model, then points the app at the loopback player. The floating remote test
 * creates OverlayService by hand from the intent the activity started and inspects its window
 * through Robolectric's window manager shadow.
 */
package com.VelroFen.backtrackremote

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.view.WindowManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.VelroFen.remoteprotocol.Control
import com.VelroFen.standin.PlayerStandIn
import com.VelroFen.testing.PLAYER_ADDRESS
import com.VelroFen.testing.composeRoot
import com.VelroFen.testing.drag
import com.VelroFen.testing.framesWithTheClock
import com.VelroFen.testing.idle
import com.VelroFen.testing.node
import com.VelroFen.testing.nodes
import com.VelroFen.testing.runUntil
import com.VelroFen.testing.tap
import com.VelroFen.testing.texts
import com.VelroFen.testing.useLoopbackPlayer
import com.VelroFen.testing.withText
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class RemoteAppTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Left null by the Bluetooth test, which runs without a player, so tearDown closes it only
     * when set.
     */
    private var player: PlayerStandIn? = null

    @Before fun setUp() {
        // Each test is a fresh process to the app: its shared view model starts anew.
        RemoteViewModel::class.java.getDeclaredField("shared").apply { isAccessible = true }.set(null, null)
        useLoopbackPlayer(app)
    }

    @After fun tearDown() {
        RemoteViewModel.shared(app).pause()
        player?.close()
        // Compose's dispatcher and the link's repeated sends outlive a test: let them finish here.
        runUntil(500)
    }

    /** Started as Android starts it: the manifest's launcher entry. */
    private fun launch(): Pair<ActivityScenario<MainActivity>, ViewRootForTest> {
        // The launch intent is null when the manifest has no launcher activity, and the !! then
        // fails the test.
        val scenario = ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        framesWithTheClock()
        lateinit var root: ViewRootForTest
        // onActivity runs the block before returning, so root is assigned by the time it is
        // returned.
        scenario.onActivity { root = composeRoot(it.window.decorView) }
        return scenario to root
    }

    /**
     * Nodes carrying an OnClick semantics action, whether or not they show text.
     */
    private fun clickable(root: ViewRootForTest) = nodes(root).filter { SemanticsActions.OnClick in it.config }

    /** The clickable node nearest to [near]. */
    private fun nearest(nodes: List<SemanticsNode>, near: Offset) = nodes.minBy { (it.boundsInRoot.center - near).getDistance() }

    @Test fun theScreenShowsThePlayerAndATapSendsASet() {
        player = PlayerStandIn(PLAYER_ADDRESS, listOf("SONG", "name=Stage", "song=Intro", "vol=-3"))
        val (scenario, root) = launch()
        scenario.use {
            // Before any answer the status is the searching text.
            assertTrue(texts(root).toString(), "Looking for the player..." in texts(root))
            assertTrue(runUntil(8_000) { "Connected · Stage" in texts(root) && "Song: Intro" in texts(root) })
            assertTrue(texts(root).toString(), "-3" in texts(root))
            val label = node(root, "VOLUME").boundsInRoot
            // The + is found by distance from the top middle of the VOLUME label, which picks the
            // volume's own + rather than a neighbour's. One step from -3 must reach the player as
            // -2 and then show on screen.
            tap(root, nearest(withText(root, "+"), Offset(label.center.x, label.top)).boundsInRoot.center)
            assertTrue(runUntil { player!!.values[Control.VOLUME] == -2 })
            assertTrue(runUntil { "-2" in texts(root) })
        }
    }

    @Test fun theFloatingRemoteOpensExpandsMovesCollapsesAndCloses() {
        player = PlayerStandIn(PLAYER_ADDRESS, listOf("DRUM", "song=Groove", "kit=Rock kit"))
        // Set before launch so the button starts the service instead of opening the settings page.
        ShadowSettings.setCanDrawOverlays(true)
        val (scenario, screen) = launch()
        scenario.use {
            assertTrue(runUntil(8_000) { "Connected" in texts(screen).joinToString() })
            // The button sits below the controls, past the screen's end: clicked as accessibility would.
            node(screen, "Floating remote").config[SemanticsActions.OnClick].action!!()
            val intent = shadowOf(app).nextStartedService
            assertEquals(OverlayService::class.java.name, intent.component!!.className)
            // Nothing creates the started service by itself here, so it is built from the captured
            // intent.
            val controller = Robolectric.buildService(OverlayService::class.java, intent).create().startCommand(0, 1)
            val service = controller.get()
            val windows = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java))
            val view = windows.views.filterIsInstance<ComposeView>().single()
            val params = view.layoutParams as WindowManager.LayoutParams
            assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type)
            idle()
            val bubble = composeRoot(view)
            // The collapsed bubble shows no song and has exactly one clickable node, the one
            // tapped to expand it.
            assertFalse("Groove" in texts(bubble))

            tap(bubble, clickable(bubble).single().boundsInRoot.center)
            assertTrue(runUntil(1_000) { "Groove" in texts(bubble) && "Rock kit" in texts(bubble) })
            // Expanded, the window is focusable: FLAG_NOT_FOCUSABLE is cleared.
            assertEquals(0, params.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)

            val title = node(bubble, "Groove").boundsInRoot
            val (x, y) = params.x to params.y
            drag(bubble, title.center, Offset(60f, 40f))
            // Dragging the title moves the window's x and y; the bounds are kept below the 60 and
            // 40 px dragged.
            assertTrue("${params.x},${params.y}", params.x > x + 20 && params.y > y + 10)

            // The collapse control is taken as the clickable node right of the title and nearest
            // to it.
            val dot = nearest(clickable(bubble).filter { it.boundsInRoot.left > title.right }, title.center)
            tap(bubble, dot.boundsInRoot.center)
            assertFalse("Groove" in texts(bubble))
            // Collapsed again, the window is no longer focusable.
            assertTrue(params.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE != 0)

            tap(bubble, clickable(bubble).single().boundsInRoot.center)
            tap(bubble, "Close the floating remote")
            assertTrue(windows.views.none { it is ComposeView })
            // Closing removes the Compose window and the service stops itself.
            assertTrue(shadowOf(service).isStoppedBySelf)
        }
    }

    @Test fun theBluetoothPermissionsAreAskedOnceWhenTheViewModelAsks() {
        val (scenario, _) = launch()
        scenario.use {
            scenario.onActivity { activity ->
                idle(5_000)
                // Nothing is requested in the first 5 s.
                assertNull(shadowOf(activity).lastRequestedPermission)
                idle(4_000)
                assertTrue(RemoteViewModel.shared(app).needsBluetoothPermission)
                val request = shadowOf(activity).lastRequestedPermission
                // By 9 s the view model has raised its flag and the activity has asked for exactly
                // scan and advertise.
                assertArrayEquals(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE), request.requestedPermissions)
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    IntArray(2) { PackageManager.PERMISSION_DENIED })
                idle(1_000)
                // Denying both still clears the flag, so the request is not repeated.
                assertFalse(RemoteViewModel.shared(app).needsBluetoothPermission)
            }
        }
    }
}
