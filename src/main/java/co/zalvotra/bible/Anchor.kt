package co.zalvotra.bible

/** The active reading location, independent of chapter height.
 *  [fraction] is how far through the chapter's reading units the top of the
 *  viewport sits (0 = the heading, 1 = the end). */
data class Anchor(
    val ref: Ref = Ref("GEN", 1, 1),
    val fraction: Float = 0f,
)
