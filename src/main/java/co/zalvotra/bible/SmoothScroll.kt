/*
 * Eases scroll speed toward a target with a 0.18-second time constant and returns this frame's
 * distance; the first call starts at the target.
 */
package co.zalvotra.bible

import kotlin.math.exp

class SmoothScroll {
    private var velocity: Float? = null

    fun advance(target: Float, seconds: Float): Float {
        val current = velocity ?: target
        val response = 1f - exp(-seconds / 0.18f)
        velocity = current + (target - current) * response
        return velocity!! * seconds
    }
}
