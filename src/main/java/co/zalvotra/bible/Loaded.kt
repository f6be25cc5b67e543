/*
 * Holds loaded chapter content, possibly null, plus an optional error message defaulting to null.
 */
package co.zalvotra.bible

internal data class Loaded(
    val content: ChapterContent?,
    val error: String? = null,
)
