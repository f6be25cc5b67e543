package co.zalvotra.bible

import android.content.ContentResolver
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Tears down the [MotionSettingObserver] and lifecycle listener created by the effect that emitted it.
 **/
class MotionSettingDisposable(
    private val resolver: ContentResolver,
    private val observer: MotionSettingObserver,
    private val lifecycle: Lifecycle,
    private val resume: LifecycleEventObserver
) : DisposableEffectResult {

    override fun dispose() {
        // Both registrations must be undone, or the observer and the resume listener stay attached
        // after the effect leaves composition.
        resolver.unregisterContentObserver(observer)
        lifecycle.removeObserver(resume)
    }
}
