/*
 * Runs a service that shows a Compose UI as an app overlay window outside any activity, so the
 * service acts as its own lifecycle and saved-state owner. onCreate marks the remote as showing,
 * starts the shared view model, builds OverlayContent and adds the view to the WindowManager.
 * OverlayContent's callbacks drive the window: drags move it, expand or collapse changes its focus
 * flags, and close tears it down. Removing the window clears the showing flag and pauses the view
 * model unless MainActivity is visible.
 */
package com.VelroFen.backtrackremote

import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.Gravity
import android.view.WindowManager
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import kotlin.math.roundToInt
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.VelroFen.remotelink.Via
import com.VelroFen.remoteprotocol.TrackKind

/**
 * The floating remote's window over other apps, hosting [OverlayContent]. It is focusable only
 * while expanded; closing it removes the window and stops the service.
 */
class OverlayService : Service(), SavedStateRegistryOwner {
    /**
     * This class sets the flag in onCreate and clears it in removeWindow.
     */
    companion object {
        /** True while the floating remote shows; the link pauses when neither it nor the screen does. */
        var showing = false
    }

    /**
     * ComposeView needs a lifecycle owner to compose outside an activity; this registry is driven
     * by hand, to RESUMED in onCreate and DESTROYED in onDestroy.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)
    private val savedState = SavedStateRegistryController.create(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val savedStateRegistry get() = savedState.savedStateRegistry

    /**
     * Resolved on first use in onCreate and shared with the rest of the app through
     * RemoteViewModel.shared.
     */
    private val vm by lazy { RemoteViewModel.shared(application) }
    private val windows by lazy { getSystemService(WINDOW_SERVICE) as WindowManager }
    private var view: ComposeView? = null
    /**
     * Starts non-focusable so keys and touches outside the bubble reach the app below. Top-start
     * gravity makes x and y pixel offsets from the top-left corner, so it opens 200 px down. The
     * overlay type needs the draw-over-apps permission.
     */
    private val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.START; y = 200 }

    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The restore has to run while the lifecycle is still INITIALIZED, before the RESUMED step
        // below. Null means nothing is restored.
        savedState.performRestore(null)
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        showing = true
        vm.start()
        val v = ComposeView(this)
        // Both owners go on the view before setContent and addView, because Compose looks them up
        // when the view attaches.
        v.setViewTreeLifecycleOwner(this)
        v.setViewTreeSavedStateRegistryOwner(this)
        v.setContent {
            MaterialTheme(darkColorScheme()) {
                // Drag deltas arrive in pixels and are rounded into the window position, so a move
                // of (3.6, -1.2) adds 4 to x and subtracts 1 from y. Flags of 0 make the expanded
                // panel focusable; the collapsed bubble goes back to FLAG_NOT_FOCUSABLE.
                OverlayContent(
                    vm,
                    onDrag = { dx, dy ->
                        params.x += dx.roundToInt(); params.y += dy.roundToInt()
                        windows.updateViewLayout(v, params)
                    },
                    onExpandedChange = { expanded ->
                        params.flags = if (expanded) 0 else WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        windows.updateViewLayout(v, params)
                    },
                    onClose = { removeWindow(); stopSelf() },
                )
            }
        }
        // The view is kept so removeWindow can take it off the screen later.
        windows.addView(v, params)
        view = v
    }

    /**
     * onClose calls this before stopSelf, and onDestroy calls it again. Nulling the view makes the
     * second call skip removeView.
     */
    private fun removeWindow() {
        view?.let { windows.removeView(it) }
        view = null
        showing = false
        // The link is left running while the main screen still shows.
        if (!MainActivity.visible) vm.pause()
    }

    override fun onDestroy() {
        removeWindow()
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        super.onDestroy()
    }
}

/**
 * Content of the floating remote: a small draggable bubble when collapsed,
 * a panel with the current song and the compact controls when expanded.
 */
@Composable
internal fun OverlayContent(
    vm: RemoteViewModel,
    onDrag: (Float, Float) -> Unit,
    onExpandedChange: (Boolean) -> Unit,
    onClose: () -> Unit,
) {
    // Starts collapsed, matching the FLAG_NOT_FOCUSABLE the window opens with.
    var expanded by remember { mutableStateOf(false) }
    // Every change goes through here so the Compose state and the window flags stay in step.
    fun setExpanded(value: Boolean) {
        expanded = value
        onExpandedChange(value)
    }
    // Status dot: gray when disconnected, blue over Bluetooth, green otherwise.
    val linkColor = when {
        // Checked first, so a disconnected link shows gray even if linkVia is still BLUETOOTH.
        !vm.connected -> Color.Gray
        vm.linkVia == Via.BLUETOOTH -> Color(0xFF2196F3)
        else -> Color(0xFF4CAF50)
    }
    // Keyed on Unit, so the gesture detector is not restarted on recomposition.
    val dragModifier = Modifier.pointerInput(Unit) {
        detectDragGestures { change, dragAmount ->
            change.consume()
            onDrag(dragAmount.x, dragAmount.y)
        }
    }

    // Collapsed shows only the bubble and returns before the panel is built.
    if (!expanded) {
        // Drag comes before clickable, so dragging moves the bubble and a plain tap expands it.
        Box(
            Modifier
                .size(52.dp)
                .background(Color(0xFF49454F), CircleShape)
                .then(dragModifier)
                .clickable { setExpanded(true) },
            contentAlignment = Alignment.Center,
        ) {
            Box(Modifier.size(14.dp).background(linkColor, CircleShape))
        }
        return
    }

    Surface(
        modifier = Modifier.width(340.dp),
        shape = RoundedCornerShape(16.dp),
        color = Color(0xFF1C1B1F),
        contentColor = Color(0xFFE6E1E5),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Header row doubles as the drag handle.
            Row(
                Modifier.fillMaxWidth().then(dragModifier),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Filled.Close,
                    contentDescription = "Close the floating remote",
                    modifier = Modifier.size(28.dp).clickable { onClose() },
                )
                Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                    // An empty song shows "Nothing loaded" when connected and "Looking for the
                    // player..." otherwise.
                    Text(
                        vm.song.ifEmpty { if (vm.connected) "Nothing loaded" else "Looking for the player..." },
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The kit name shows only for drum tracks that have one.
                    if (vm.kitName.isNotEmpty() && vm.kind == TrackKind.DRUM) {
                        Text(
                            vm.kitName,
                            style = MaterialTheme.typography.labelSmall,
                            color = Color(0xFF42A5F5),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // Tapping the status dot collapses the panel back to the bubble.
                Box(
                    Modifier.size(40.dp).clickable { setExpanded(false) },
                    contentAlignment = Alignment.Center,
                ) {
                    Box(Modifier.size(16.dp).background(linkColor, CircleShape))
                }
            }
            // Controls scroll once they exceed about half the screen height.
            Column(
                Modifier
                    .heightIn(max = (LocalConfiguration.current.screenHeightDp * 0.56f).dp)
                    .verticalScroll(rememberScrollState())
            ) {
                CompactControls(vm)
            }
        }
    }
}
