/*
 * Watches every touch on the reader in the Initial pass, before children see it. On each press it
 * records the touch time and flags whether the gesture began during autoscroll. Depending on
 * preferences, it pauses autoscroll on press and resumes it on release. The flag is cleared after
 * the gesture's last event.
 */
package co.zalvotra.bible

import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TapPauseHandler(
    private val app: BibleModel,
    private val lastInteraction: MutableLongState,
    private val playbackGesture: MutableState<Boolean>,
    private val livePrefs: State<Preferences>,
    private val toolbar: MutableState<Boolean>,
    private val blocked: State<Boolean>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // The first argument is false, so presses that children have already consumed still
            // count.
            awaitFirstDown(false, PointerEventPass.Initial)
            lastInteraction.longValue = SystemClock.elapsedRealtime()
            playbackGesture.value = app.autoscrolling
            var pausedByTouch = false
            if (playbackGesture.value && livePrefs.value.pauseOnTouch) {
                pausedByTouch = true
                app.stopAutoscroll()
                toolbar.value = true
            }

            var current = awaitPointerEvent(PointerEventPass.Initial)
            // Waits until every pointer has been lifted.
            while (current.changes.any { it.pressed }) current = awaitPointerEvent(PointerEventPass.Initial)

            // Resumes only when this same gesture did the pausing.
            if (pausedByTouch && livePrefs.value.resumeOnRelease && !blocked.value) {
                app.startAutoscroll()
            }
            awaitPointerEvent(PointerEventPass.Final)
            playbackGesture.value = false
        }
    }
}
