package co.zalvotra.bible

import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import androidx.compose.runtime.MutableState

/**
 * Re-reads the system motion setting into [systemAllowsMotion] whenever the observed content changes.
 **/
class MotionSettingObserver internal constructor(
    private val resolver: ContentResolver,
    private val systemAllowsMotion: MutableState<Boolean>,
    handler: Handler
) : ContentObserver(handler) {

    override fun onChange(selfChange: Boolean) {
        // selfChange is ignored and the setting is read again in full, so any change notification
        // leaves the state matching the system's current value.
        systemAllowsMotion.value = systemMotion(resolver)
    }
}
