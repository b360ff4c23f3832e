/*
 * Extended advertising-set callback that only reacts to the start result, logging a warning for
 * any failure.
 */
package com.VelroFen.remotelink

import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.util.Log

internal class AdvertisingSetCb : AdvertisingSetCallback() {
    override fun onAdvertisingSetStarted(set: AdvertisingSet?, txPower: Int, status: Int) {
        // Status 0 is ADVERTISE_SUCCESS; any other value means the set did not start.
        if (status != 0) Log.w("RemoteBleLink", "extended advertising failed $status")
    }
}
