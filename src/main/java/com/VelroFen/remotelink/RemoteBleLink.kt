package com.VelroFen.remotelink

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.VelroFen.remoteprotocol.Codec
import com.VelroFen.remoteprotocol.Message
import com.VelroFen.remoteprotocol.Wire

/**
 * The radio. Scans for advertisements carrying the protocol's manufacturer
 * data and hands decoded messages upward; sends by advertising messages
 * from a queue, one at a time, each for a fixed slot.
 */
class RemoteBleLink(
    private val context: Context,
    private val onMessage: (Message, rssi: Int) -> Unit,
) {
    companion object {
        const val COMPANY_ID = 0xFFFF
        private const val TAG = "RemoteBleLink"

        /** How long each message is advertised before the next one goes out. */
        private const val SLOT_MS = 450L

        /**
         * Largest payload sent with legacy advertising; bigger messages use
         * extended advertising, where the adapter supports it.
         */
        private const val LEGACY_BUDGET = 27
        private const val EXTENDED_BUDGET = 200
    }

    private val main = Handler(Looper.getMainLooper())
    private val adapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /** Usable payload per advertisement on this adapter. */
    val budget: Int
        get() = if (adapter?.isLeExtendedAdvertisingSupported == true) EXTENDED_BUDGET
                else LEGACY_BUDGET

    /**
     * A null key never matches in send(), so such messages are never replaced.
     */
    private class Queued(val key: Int?, val bytes: ByteArray)
    private val queue = ArrayDeque<Queued>()
    /**
     * True from a message's start until its slot timer fires, so at most one advertisement is on
     * air.
     */
    private var sending = false
    private var scanning = false
    private var legacyCb: AdvertiseCallback? = null
    private var setCb: AdvertisingSetCallback? = null

    @Volatile
    var isRunning = false
        private set

    private fun has(p: String) =
        context.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    val hasPermissions: Boolean
        get() = has(Manifest.permission.BLUETOOTH_SCAN) &&
                has(Manifest.permission.BLUETOOTH_ADVERTISE)

    fun start() {
        if (isRunning) return
        val a = adapter ?: return
        if (!a.isEnabled || !hasPermissions) return
        val scanner = a.bluetoothLeScanner ?: return
        // Only manufacturer data whose first byte is the protocol marker 0x52.
        val filter = ScanFilter.Builder()
            .setManufacturerData(COMPANY_ID, byteArrayOf(Wire.MAGIC), byteArrayOf(0xFF.toByte()))
            .build()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setLegacy(false)  // also report extended advertisements
            .build()
        try {
            scanner.startScan(listOf(filter), settings, scanCallback)
            scanning = true
        } catch (e: Exception) {
            Log.w(TAG, "startScan: ${e.message}")
            return
        }
        // Set only after the scan has started; any failed check above leaves the link stopped, and
        // send() then ignores messages.
        isRunning = true
    }

    fun stop() {
        isRunning = false
        // Drops the pending slot timer and any scan results posted but not yet delivered.
        main.removeCallbacksAndMessages(null)
        queue.clear()
        sending = false
        stopAdvertising()
        if (scanning) {
            try { adapter?.bluetoothLeScanner?.stopScan(scanCallback) } catch (_: Exception) {}
            scanning = false
        }
    }

    /**
     * Queue a message. [priority] puts it at the head, otherwise it ends up
     * at the tail. With a [key], queued messages with the same key are
     * dropped first, so at most one pending message per key remains.
     */
    fun send(m: Message, priority: Boolean = false, key: Int? = null) {
        if (!isRunning) return
        val bytes = Codec.encode(m)
        // Oversized messages are dropped, not split; on a legacy-only adapter anything over 27
        // bytes is lost.
        if (bytes.size > budget) {
            Log.w(TAG, "message too big: ${bytes.size} > $budget")
            return
        }
        // Removal runs before insertion, so a replaced message takes the new position, such as the
        // head when priority is set.
        if (key != null) queue.removeAll { it.key == key }
        if (priority) queue.addFirst(Queued(key, bytes)) else queue.addLast(Queued(key, bytes))
        pump()
    }

    private fun pump() {
        if (sending) return
        // Each message holds the air for SLOT_MS, so five queued messages take about 2.25 s to
        // drain.
        val next = queue.removeFirstOrNull() ?: return
        sending = true
        // The slot timer runs even if advertising failed or returned early, and that message is
        // not retried.
        advertise(next.bytes)
        main.postDelayed({
            stopAdvertising()
            sending = false
            pump()        // send the next queued message, if any
        }, SLOT_MS)
    }

    private fun advertise(payload: ByteArray) {
        val a = adapter ?: return
        val advertiser = a.bluetoothLeAdvertiser ?: return
        stopAdvertising()
        val data = AdvertiseData.Builder()
            .addManufacturerData(COMPANY_ID, payload)
            .setIncludeDeviceName(false)
            .setIncludeTxPowerLevel(false)
            .build()
        try {
            // Legacy advertising data is 31 bytes, and the manufacturer-data header (length, type,
            // 2-byte company ID) uses 4, leaving 27.
            if (payload.size <= LEGACY_BUDGET) {
                val settings = AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .setConnectable(false)
                    .build()
                AdvertiseCb().also { legacyCb = it }
                    .run { advertiser.startAdvertising(settings, data, this) }
            } else {
                // Extended advertising on LE 1M for payloads beyond the legacy budget.
                val params = AdvertisingSetParameters.Builder()
                    .setLegacyMode(false)
                    .setConnectable(false)
                    .setScannable(false)
                    .setInterval(AdvertisingSetParameters.INTERVAL_LOW)
                    .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH)
                    .setPrimaryPhy(BluetoothDevice.PHY_LE_1M)
                    .setSecondaryPhy(BluetoothDevice.PHY_LE_1M)
                    .build()
                AdvertisingSetCb().also { setCb = it }
                    .run { advertiser.startAdvertisingSet(params, data, null, null, null, this) }
            }
        } catch (e: Exception) {
            Log.w(TAG, "advertise: ${e.message}")
        }
    }

    private fun stopAdvertising() {
        val advertiser = adapter?.bluetoothLeAdvertiser ?: return
        try {
            legacyCb?.let { advertiser.stopAdvertising(it) }
            setCb?.let { advertiser.stopAdvertisingSet(it) }
        } catch (_: Exception) {}
        // Cleared even if a stop call threw, so the next stop does not retry old callbacks.
        legacyCb = null
        setCb = null
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val data = result.scanRecord?.getManufacturerSpecificData(COMPANY_ID) ?: return
            // The scan filter checks only the first byte; results that fail to decode are ignored.
            val msg = Codec.decode(data) ?: return
            val rssi = result.rssi
            // Delivered on the main thread; isRunning is checked again because stop() may run
            // after the post.
            main.post { if (isRunning) onMessage(msg, rssi) }
        }
        override fun onScanFailed(errorCode: Int) {
            Log.w(TAG, "scan failed $errorCode")
            // Lets stop() skip stopScan for a scan that is no longer active.
            scanning = false
        }
    }
}
