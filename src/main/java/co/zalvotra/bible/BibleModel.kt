package co.zalvotra.bible

import kotlin.math.roundToInt

/** Whole percent for a completed fraction; a nonzero fraction below about one percent reads "<1%". */
fun percentage(fraction: Float): String {
    // The window is 0.000001 to 0.009949, so 0.004 reads "<1%", 0.0 reads "0%" and 0.0095 rounds
    // to "1%".
    return if (fraction in 0.000001f..0.009949f) "<1%" else "${(fraction * 100).roundToInt()}%"
}
