/*
 * Tests RemoteViewModel directly, without a screen, against a PlayerStandIn on the loopback
 * address, or against a Bluetooth advertisement fed to Robolectric's LE scanner shadow. connect()
 * starts the player with its deck settings, collects what it logs in said, starts the view model
 * and waits up to 8 s for a connected status with a song. The tests then drive the player through
 * commands or raw messages sent with sendAsPlayer. They read what the view model sends through a
 * UDP socket bound to the player's port, and advance the clock with idle and runUntil to reach
 * settle times and timeouts.
 */
package com.VelroFen.backtrackremote

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.VelroFen.remotelink.RemoteLanLink
import com.VelroFen.remotelink.Via
import com.VelroFen.remoteprotocol.Codec
import com.VelroFen.remoteprotocol.Control
import com.VelroFen.remoteprotocol.Message
import com.VelroFen.remoteprotocol.TrackKind
import com.VelroFen.standin.PlayerStandIn
import com.VelroFen.testing.PLAYER_ADDRESS
import com.VelroFen.testing.advertisement
import com.VelroFen.testing.idle
import com.VelroFen.testing.runUntil
import com.VelroFen.testing.sendAsPlayer
import com.VelroFen.testing.useLoopbackPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class RemoteViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A fresh instance for each test rather than the shared one, so no reset is needed.
     */
    private lateinit var vm: RemoteViewModel
    private var player: PlayerStandIn? = null
    /**
     * Lines logged by the player, shown in failure messages.
     */
    private val said = mutableListOf<String>()

    @Before fun setUp() {
        useLoopbackPlayer(app)
        vm = RemoteViewModel(app)
    }

    @After fun tearDown() {
        vm.pause()
        player?.close()
        // The link's repeated sends outlive a test: let them finish here.
        runUntil(300)
    }

    private fun connect(vararg deck: String) {
        player = PlayerStandIn(PLAYER_ADDRESS, deck.toList()) { said += it }
        vm.start()
        assertTrue("${vm.status} $said", runUntil(8_000) { vm.status.startsWith("Connected") && vm.song.isNotEmpty() })
    }

    @Test fun connectsAndTakesThePlayersState() {
        connect("SONG", "stems", "playing", "name=Stage", "song=A song title longer than one chunk", "next=Next",
            "notes=Capo 2", "levels=0.5|0.7", "vol=-3", "s_drums=-26")
        assertEquals("Connected · Stage", vm.status)
        assertEquals(TrackKind.SONG, vm.kind)
        assertTrue(vm.hasStems && vm.playing)
        // A title longer than one chunk still arrives whole.
        assertEquals("A song title longer than one chunk", vm.song)
        assertEquals("Next", vm.nextSong)
        assertEquals("Capo 2", vm.notes)
        assertEquals(0.5f to 0.7f, vm.levels)
        assertEquals(-3, vm.value(Control.VOLUME))
        assertEquals(-26, vm.value(Control.STEM_DRUMS))

        player!!.command("vol 4")
        assertTrue(runUntil { vm.value(Control.VOLUME) == 4 })
        // An older Changed from the host does not undo a newer one.
        sendAsPlayer(Message.Changed(player!!.id, 0, Control.VOLUME.id, -12))
        runUntil(500)
        assertEquals(4, vm.value(Control.VOLUME))
        player!!.command("kit Rock kit")
        player!!.command("kind DRUM")
        assertTrue(runUntil { vm.kind == TrackKind.DRUM && vm.kitName == "Rock kit" })
        // A new deck drops the old deck's values.
        assertNull(vm.values[Control.STEM_DRUMS])
    }

    @Test fun aSetIsAckedAndClampedAndSilenceSaysNoAnswer() {
        connect("SONG", "song=S")
        vm.set(Control.PITCH, 9)
        // The value is clamped at once on the remote, to 5, before any answer.
        assertEquals(5, vm.value(Control.PITCH))
        assertTrue(runUntil { player!!.values[Control.PITCH] == 5 })
        // The player's log confirms the set it received.
        assertTrue(said.toString(), "set pitch = 5" in said)
        // Acked: the player's own later change is taken again.
        player!!.command("pitch -2")
        assertTrue(runUntil { vm.value(Control.PITCH) == -2 })

        player!!.close()
        vm.set(Control.PITCH, 1)
        // With the player closed, an unanswered set turns the status into the no-answer text.
        assertTrue(vm.status, runUntil { vm.status == "No answer from the player" })
    }

    @Test fun tempoOnlyOnSongDecks() {
        connect("LOOP", "song=Loop", "tempo=900")
        vm.set(Control.TEMPO, 1000)
        vm.tapTempo(); idle(500); vm.tapTempo()
        runUntil(1_000)
        // On a LOOP deck both the direct set and the taps are dropped, so 900 stays on both sides.
        assertEquals(900, vm.value(Control.TEMPO))
        assertEquals(900, player!!.values[Control.TEMPO])
    }

    @Test fun tapTempoGoesAtOnceOverWifiAndAfterSettlingOtherwise() {
        connect("SONG", "song=S", "tempo=900")
        vm.tapTempo(); idle(500); vm.tapTempo()
        // Taps 500 ms apart are 120 BPM, stored as 1200 tenths.
        assertTrue(runUntil { player!!.values[Control.TEMPO] == 1200 })
        runUntil(500) // the ack lands, the link's repeats are done

        // Wi-Fi quiet for 21 s, the host still counted as connected.
        player!!.close()
        // 21 s of silence while the host still counts as connected, so tapped tempo waits to
        // settle before sending.
        idle(21_000)
        DatagramSocket(null).use { capture ->
            capture.reuseAddress = true
            // The short timeout ends the drain loop as soon as no datagram is left.
            capture.soTimeout = 50
            // reuseAddress lets this socket bind the player's address and port, so it receives
            // what the view model sends there.
            capture.bind(InetSocketAddress(PLAYER_ADDRESS, RemoteLanLink.PORT))
            // Runs the looper for the given time, then drains every waiting datagram and keeps
            // only the values of Set messages.
            fun tempoSets(ms: Long): List<Int> {
                val got = mutableListOf<Int>()
                runUntil(ms)
                val buf = ByteArray(64)
                while (true) {
                    val p = DatagramPacket(buf, buf.size)
                    try { capture.receive(p) } catch (_: Exception) { return got }
                    (Codec.decode(buf.copyOf(p.length)) as? Message.Set)?.let { got += it.value }
                }
            }
            vm.tapTempo(); idle(400); vm.tapTempo()
            // 400 ms apart is 150 BPM, 1500 tenths, set locally at once.
            assertEquals(1500, vm.value(Control.TEMPO))
            tempoSets(300).let { assertTrue(it.toString(), it.isEmpty()) }
            idle(1_500)
            // Nothing goes out in the first 300 ms; once 1.5 s have passed, 1500 has been sent.
            assertTrue(1500 in tempoSets(300))
            // Paused within the settle time: the tapped tempo goes out once the screen is back.
            vm.tapTempo(); vm.pause(); vm.start()
            val tapped = vm.value(Control.TEMPO)
            idle(1_500)
            assertTrue(tapped in tempoSets(300))
        }
    }

    @Test fun aPlayerHeardOnlyOverBluetoothConnects() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        // A State message carried in the advertisement; no Wi-Fi player is running in this test.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(advertisement(adapter,
            Message.State(0x0BEE, 1, TrackKind.DRUM, false, true, mapOf(Control.VOLUME.id to 2))))
        vm.start()
        idle(1_200)
        assertTrue(vm.status, vm.connected)
        assertEquals(Via.BLUETOOTH, vm.linkVia)
        assertEquals(TrackKind.DRUM, vm.kind)
        // The kind and volume come from the advertised message alone.
        assertEquals(2, vm.value(Control.VOLUME))
    }

    @Test fun theHostIsForgottenAfterAMinuteOfSilence() {
        connect("SONG", "song=S")
        player!!.close()
        // A state from a different host, not taken while the first is remembered.
        val other = Message.State(0x0BEE, 1, TrackKind.DRUM, false, false, emptyMap())
        idle(35_000)
        assertEquals("Looking for the player...", vm.status)
        // Sent again and again, as the receive socket is rebuilt in the quiet; the copies count once.
        runUntil(300) { sendAsPlayer(other); false }
        // 35 s after the first host went quiet, the status is back to searching, yet the other
        // host's state is still not taken.
        assertEquals(TrackKind.SONG, vm.kind)
        idle(26_000)
        // 61 s after the first host went quiet, the other host's state with sequence 2 is taken.
        assertTrue(runUntil { sendAsPlayer(other.copy(seq = 2)); vm.kind == TrackKind.DRUM })
    }
}
