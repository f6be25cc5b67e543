/*
 * Immutable value pairing a Float amount with previous String-keyed Floats.
 */
package co.zalvotra.bible

data class ManualChange(val amount: Float, val previous: Map<String, Float>)
