package co.zalvotra.bible

import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.delay

/**
 * Advances [phase] every 40 ms by [speed] forever, wrapping it at 4.
 */
internal suspend fun starFieldLoop(phase: MutableFloatState, speed: Float) {
    delay(40)
    while (true) {
        // At speed 1 a tick adds about 0.00067, so 25 ticks/s gives 0.0167/s and wraps every 240
        // s.
        phase.floatValue = (phase.floatValue + speed * 0.00066666666f) % 4f
        delay(40)
    }
}
