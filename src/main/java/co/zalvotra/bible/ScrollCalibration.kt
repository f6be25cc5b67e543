/*
 * Turns words per minute into scroll pixels per second: pixels per word times words per second.
 */
package co.zalvotra.bible

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

data class ScrollCalibration(val words: Int, val height: Float) {
    fun pixelsPerSecond(wpm: Int) =
        height / words.coerceAtLeast(1) * wpm.coerceIn(40, 900) / 60f
}
