package co.zalvotra.bible

/** One verse. */
data class Verse(
    val ref: Ref,
    val end: Int,
    /** Text carrying footnote markers. */
    val markedText: String,
    /** Style of this verse; "" for prose. */
    val style: String = "",
    /** Paragraph title above this verse; "" when none. */
    val title: String = "",
) {
    /** [markedText] with the footnote markers stripped. */
    val text: String =
        markedText.replace("\ue000", "").replace("\ue001", "")

    /** Word count of [text]. */
    val words: Int by lazy { wordCount(text) }

    /** Verse-number label — a range when it spans several verses. */
    val number: String
        get() = if (end > ref.verse) "${ref.verse}–$end" else "${ref.verse}"

    /** True for poetry-styled verses. */
    val inPoetry: Boolean
        get() = style.startsWith("q")
}
