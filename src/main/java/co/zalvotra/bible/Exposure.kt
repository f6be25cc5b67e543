package co.zalvotra.bible

/**
 * A verse [ref] with its [words] count and its [visible] and [focus] amounts.
 **/
data class Exposure(
    val ref: Ref,
    val words: Int,
    val visible: Float,
    val focus: Float,
)
