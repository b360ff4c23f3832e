/*
 * Hosts the remote's main screen: a Compose column shows the shared view model's status, song
 * details, play state and levels above the compact controls, with a button that starts the
 * floating remote. The activity's lifecycle drives the view model's link. onStart marks the screen
 * visible and starts the link, while onStop clears the flag and pauses the link unless
 * OverlayService reports its overlay showing. Bluetooth scan and advertise permissions are
 * requested whenever the view model raises needsBluetoothPermission, and the answer is passed back
 * through onPermissionAnswered.
 */
package com.VelroFen.backtrackremote

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The remote screen: the player's state, the compact controls and the floating remote's start. */
class MainActivity : ComponentActivity() {
    /**
     * Written only by onStart and onStop here.
     */
    companion object {
        /** True while the screen shows; the link pauses when neither it nor the floating remote does. */
        var visible = false
    }

    /**
     * Resolved lazily, on first use in onCreate, because the application object is not ready while
     * the activity's fields are initialised.
     */
    private val vm by lazy { RemoteViewModel.shared(application) }
    /**
     * Registered as a field so it exists before the activity starts, which the result API
     * requires. The granted map is ignored, so a grant and a denial both just tell the view model
     * the question was answered.
     */
    private val askBluetooth = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        vm.onPermissionAnswered()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(darkColorScheme()) {
                Surface(Modifier.fillMaxSize()) {
                    Column(
                        Modifier.padding(12.dp).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(vm.status, style = MaterialTheme.typography.titleMedium)
                        Text("Song: ${vm.song}")
                        Text("Next: ${vm.nextSong}")
                        Text("Notes: ${vm.notes}")
                        Text(if (vm.playing) "Playing" else "Stopped")
                        // A null pair hides the line; 0.5 and 0.7 read "L 0.50  R 0.70".
                        vm.levels?.let { (l, r) -> Text("L ${"%.2f".format(l)}  R ${"%.2f".format(r)}") }
                        CompactControls(vm)
                        Button(onClick = ::openFloatingRemote) { Text("Floating remote") }
                    }
                }
            }
            // Keyed on the flag, the effect runs again only when the flag changes. The request
            // therefore launches once each time it turns true, not on every recomposition.
            LaunchedEffect(vm.needsBluetoothPermission) {
                if (vm.needsBluetoothPermission) {
                    askBluetooth.launch(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE))
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        visible = true
        vm.start()
    }

    override fun onStop() {
        super.onStop()
        visible = false
        // The link keeps running while the floating remote is up, since that window still shows
        // live values.
        if (!OverlayService.showing) vm.pause()
    }

    private fun openFloatingRemote() {
        // Without overlay permission, the system's overlay settings page for this package opens
        // instead, and nothing starts the service on return, so the button has to be pressed
        // again.
        if (Settings.canDrawOverlays(this)) startService(Intent(this, OverlayService::class.java))
        else startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
    }
}
