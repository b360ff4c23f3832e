package com.VelroFen.backtrackremote

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.VelroFen.testing.PLAYER_ADDRESS
import com.VelroFen.testing.composeRoot
import com.VelroFen.testing.framesWithTheClock
import com.VelroFen.testing.runUntil
import com.VelroFen.testing.texts
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the remote app under Robolectric (the Android host here) against a player on this
 * machine, as the README says; not part of the test run. -Dplayer is the player's loopback
 * address, -Dseconds how long the app runs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RemoteAppLauncher {
    @Test fun run() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        app.getSharedPreferences("remotelan", Application.MODE_PRIVATE).edit()
            .putString("lan_address", System.getProperty("player", PLAYER_ADDRESS)).commit()
        val end = System.currentTimeMillis() + System.getProperty("seconds", "30").toLong() * 1000
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use { scenario ->
            framesWithTheClock()
            lateinit var screen: View
            scenario.onActivity { screen = it.window.decorView }
            var shown = emptyList<String>()
            while (System.currentTimeMillis() < end) {
                runUntil(200)
                // The host's part: a service the app asked for is created, as Android would.
                shadowOf(app).nextStartedService?.let { Robolectric.buildService(OverlayService::class.java, it).create().startCommand(0, 1) }
                val now = texts(composeRoot(screen))
                if (now != shown) println(now.joinToString(" | ").also { shown = now })
            }
            val png = File("target/remote-app.png")
            Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888).also { screen.draw(Canvas(it)) }
                .compress(Bitmap.CompressFormat.PNG, 100, png.outputStream())
            println("screenshot: ${png.absolutePath}")
        }
        RemoteViewModel.shared(app).pause()
    }
}
