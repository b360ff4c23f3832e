package com.VelroFen.remotelink

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.VelroFen.remoteprotocol.Message
import com.VelroFen.remoteprotocol.TrackKind
import com.VelroFen.testing.PLAYER_ADDRESS
import com.VelroFen.testing.advertisement
import com.VelroFen.testing.idle
import com.VelroFen.testing.runUntil
import com.VelroFen.testing.sendAsPlayer
import com.VelroFen.testing.useLoopbackPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class RemoteLinkTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val got = mutableListOf<Pair<Message, Via>>()
    private lateinit var link: RemoteLink
    private val log get() = File(app.filesDir, "remote_link.log")

    @Before fun setUp() {
        useLoopbackPlayer(app)
        // Each test is a fresh process to the app: the log file lives in this test's storage.
        LinkLog::class.java.getDeclaredField("file").apply { isAccessible = true }.set(LinkLog, null)
        link = RemoteLink(app, 0x0101, quietRecycleMs = 2_000) { m, v -> got += m to v }
    }

    @After fun tearDown() = link.stop()

    private fun startAndHear(m: Message) {
        link.start()
        // The receive socket binds on its own thread: repeat until the first datagram lands.
        assertTrue(runUntil { got.isNotEmpty() || sendAsPlayer(m).let { false } })
    }

    private fun state(seq: Int) = Message.State(0x0202, seq, TrackKind.SONG, false, true, emptyMap())

    @Test fun bluetoothRunsWhileWifiIsQuietAndCountsEachMessageOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // A player advertising a message, heard once the scan starts.
        val m = state(7)
        scanner.addScanResult(advertisement(adapter, m))
        link.start()
        idle(1_100)
        assertTrue(link.wantsBluetooth)
        assertEquals(1, scanner.activeScans.size)

        // The message over Bluetooth reaches the caller, and a send goes out on the air.
        assertEquals(listOf(m to Via.BLUETOOTH), got)
        link.send(Message.Hello(0x0101, 1))
        assertEquals(1, shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount)

        // The same message by Wi-Fi counts once, and Wi-Fi heard stands Bluetooth down.
        assertTrue(runUntil { sendAsPlayer(m); link.wifiActive })
        assertEquals(1, got.size)
        assertEquals(1, link.received)
        idle(1_100)
        assertFalse(link.wantsBluetooth)
        assertTrue(scanner.activeScans.isEmpty())
    }

    @Test fun gapsNotFilledWithinThreeSecondsCountAsLost() {
        startAndHear(state(1))
        sendAsPlayer(state(5))
        assertTrue(runUntil { got.size == 2 })
        sendAsPlayer(state(3))                      // arrives late: its slot is filled
        assertTrue(runUntil { got.size == 3 })
        idle(4_100)
        assertEquals(2, link.lost)              // 2 and 4
        assertEquals(3, link.received)
        assertTrue(log.readText().contains("2 message(s) never arrived, total lost 2 of 5"))
    }

    @Test fun theReceiveSocketIsRebuiltAfterQuietAndThePeerLockIsRemembered() {
        startAndHear(state(1))
        link.lockPeer(0x0202)
        assertEquals(PLAYER_ADDRESS, link.lockedPeer)
        assertEquals(PLAYER_ADDRESS, app.getSharedPreferences("remotelan", Context.MODE_PRIVATE).getString("last_peer", null))
        idle(3_100)
        assertTrue(log.readText().contains("rebuilding the Wi-Fi receive socket"))
        // The rebuild also lifts the lock; the old socket closes and a new one hears the player.
        assertNull(link.lockedPeer)
        assertTrue(runUntil { log.readText().contains("recycle=true") })
        assertTrue(runUntil { got.size > 1 || sendAsPlayer(state(2)).let { false } })
    }

    @Test fun aQuickRestartLeavesOneReceiveLoop() {
        val heard = mutableListOf<Message>()
        val lan = RemoteLanLink(app, 0x0101) { heard += it }
        lan.start()
        assertTrue(runUntil { heard.isNotEmpty() || sendAsPlayer(state(1)).let { false } })
        lan.stop(); lan.start()
        // The stopped loop's receive times out within 2 s; a broadcast then reaches one socket.
        runUntil(2_500)
        heard.clear()
        sendAsPlayer(state(2), InetAddress.getByName("127.255.255.255"))
        runUntil(500)
        lan.stop()
        assertEquals(listOf<Message>(state(2)), heard)
    }

    @Test fun linkLogWritesAndRotatesItsFile() {
        LinkLog.log("before init")
        LinkLog.init(app)
        LinkLog.log("first line")
        assertTrue(log.readText().endsWith(" first line\n"))
        assertFalse(log.readText().contains("before init"))
        val line = "x".repeat(1_000)
        repeat(70) { LinkLog.log(line) }
        val old = File(log.path + ".1")
        assertTrue(old.length() > 64 * 1024)
        assertTrue(old.readText().contains("first line"))
        assertTrue(log.length() < 10_000)
    }
}
