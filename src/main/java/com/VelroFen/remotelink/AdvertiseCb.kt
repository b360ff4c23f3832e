/*
 * Legacy advertising callback: a failed start is only logged as a warning with its error code.
 */
package com.VelroFen.remotelink

import android.bluetooth.le.AdvertiseCallback
import android.util.Log

internal class AdvertiseCb : AdvertiseCallback() {
    override fun onStartFailure(errorCode: Int) {
        Log.w("RemoteBleLink", "advertising failed $errorCode")
    }
}
