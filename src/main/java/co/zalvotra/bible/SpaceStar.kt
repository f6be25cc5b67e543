/*
 * Holds one star's position, depth and seed as an immutable value.
 */
package co.zalvotra.bible

internal data class SpaceStar(val x: Float, val y: Float, val depth: Float, val seed: Float)
