/*
 * Puts every widget of the player's widget library on one scrolling screen and renders it under
 * Robolectric. WidgetExampleScreen keeps all values in remembered Compose state, and each widget's
 * change callback writes back into that state, so every widget redraws with its own edits. Pitch
 * is shared by the EQ section's pitch cell, the first key cell and the key text, so changing it
 * moves what they show. The WidgetExample test composes the screen in a plain ComponentActivity on
 * a tall configured display, gives it time to settle, prints the texts it shows and writes the
 * window to a PNG.
 */
package com.VelroFen.backtrackplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.VelroFen.testing.composeRoot
import com.VelroFen.testing.framesWithTheClock
import com.VelroFen.testing.runUntil
import com.VelroFen.testing.texts
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The widget library's example: every public widget bound to remembered state. */
@Composable
fun WidgetExampleScreen() {
    // Shared by the plus/minus cell and its raw content below, so both always show the same gain.
    var gain by remember { mutableIntStateOf(0) }
    var tempo by remember { mutableFloatStateOf(120f) }
    var key by remember { mutableIntStateOf(3) }
    var accidental by remember { mutableIntStateOf(0) }
    var minor by remember { mutableStateOf(false) }
    var keyIndex by remember { mutableIntStateOf(0) }
    // A state list, so writing eq[i] recomposes the EQ section.
    val eq = remember { mutableStateListOf(0, 0, 0) }
    var pitch by remember { mutableIntStateOf(0) }
    // Each band is label, value, minimum and maximum. -26 is the bottom of the stem range, where a
    // stem reads -∞.
    val stems = remember { mutableStateListOf(GridBand("VOX", 0, -26, 6), GridBand("DRUMS", -3, -26, 6)) }
    Box(Modifier.fillMaxSize()) {
        EmbossedBrandBackground(Modifier.fillMaxSize())
        Column(Modifier.padding(8.dp).verticalScroll(rememberScrollState())) {
            PlusMinusCell(gain, { gain = it }, -12, 6, label = "GAIN", unit = "dB")
            androidx.compose.foundation.layout.BoxWithConstraints {
                // The cell's inner content is called directly inside BoxWithConstraints. Its
                // change callback clamps to the same -12..6 range as the cell above, so 9 stores 6
                // and -20 stores -12.
                PlusMinusCellContent(48.dp, 100.dp, false, MaterialTheme.colorScheme.outline, true, gain, -12, { gain = it.coerceIn(-12, 6) },
                    6, false, MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.primary, "GAIN", null, "dB")
            }
            ContinuousPlusMinusCell(tempo, { tempo = it }, 40f, 300f, label = "TEMPO", unit = "BPM", dragToScrub = true)
            // Reset sets the key to 0, the no-key value; formatKey turns that into null, shown as
            // "none" below.
            KeySelectCell(key, { key = it }, accidental, minor, { key = 0 }, Modifier.size(320.dp, 150.dp),
                label = "KEY", buttonWidth = 40.dp, contentWidth = 120.dp, pitch = pitch)
            Row {
                // Cycles the accidental through 0, 1, 2 and back to 0.
                AccidentalButton(Modifier.weight(1f)) { accidental = (accidental + 1) % 3 }
                MinorButton(Modifier.weight(1f)) { minor = !minor }
            }
            // The index form of the cell, with a selection callback that does nothing here.
            KeySelectCell(keyIndex, { keyIndex = it }, "SIGNATURE", {})
            // The element is replaced with a copy rather than changed in place, which is what
            // makes the state list notice the change.
            ParameterGrid(stems, { i, v -> stems[i] = stems[i].copy(value = v) }, style = GridStyle.BARS, allowMuteOnLongClick = true)
            // The three frequencies become the bands' labels (100 reads 100Hz, 1000 reads 1kHz).
            EqSection(320, eq[0], { eq[0] = it }, eq[1], { eq[1] = it }, eq[2], { eq[2] = it },
                100f, 1000f, 8000f, 1f, pitch = pitch, onPitchChange = { pitch = it })
            Text("Key ${KeyTransposer.formatKey(key, accidental, minor, pitch) ?: "none"}")
        }
    }
}

/** Runs the example under Robolectric: prints what the screen shows and saves a screenshot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp")
class WidgetExample {
    @Test fun show() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        framesWithTheClock()
        activity.setContent { MaterialTheme(darkColorScheme()) { WidgetExampleScreen() } }
        // Gives the composition 500 ms to lay out and draw before the texts and the bitmap are
        // taken.
        runUntil(500)
        println(texts(composeRoot(activity.window.decorView)).joinToString(" | "))
        val v = activity.window.decorView
        val png = File("target/widget-example.png")
        // The bitmap is sized to the decor view, so the configured 360 by 1400 dp screen is
        // captured whole; PNG is lossless, so the quality argument has no effect.
        Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
            .compress(Bitmap.CompressFormat.PNG, 100, png.outputStream())
        println("screenshot: ${png.absolutePath}")
    }
}
