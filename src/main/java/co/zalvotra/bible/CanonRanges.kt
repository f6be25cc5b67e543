/*
 * Parses free-text references into CanonSpan values and expands spans into verse lists. Each Ref's
 * index in catalog.canon is used to order the endpoints and to slice out the range.
 */
package co.zalvotra.bible

class CanonRanges(private val catalog: ScriptureCatalog) {
    private val positions by lazy {
        catalog.canon.withIndex().associate { (index, ref) -> ref to index }
    }
    /**
     * Splits on "through" or on a hyphen, en dash or em dash, with optional spaces around it.
     */
    private val separator = Regex("""\s+through\s+|\s*[–—-]\s*""", RegexOption.IGNORE_CASE)
    private val relative = Regex("""\d+\s*[:.]\s*\d+""")

    /**
     * A single string is split at its first separator, so "John 3:16-18" becomes John 3:16 to
     * verse 18 of that chapter. The result is null if either side fails or the end comes before
     * the start.
     */
    fun parse(start: String, end: String = ""): CanonSpan? {
        if (end.isBlank()) {
            val parts = start.trim().split(separator, limit = 2)
            if (parts.size == 2) return parse(parts[0], parts[1])
        }
        val lhs = parseReferenceInput(start) ?: return null
        val endText = end.trim()
        // A bare number or chapter:verse on the right-hand side stays in the left-hand book.
        val rhs = if (endText.isEmpty()) lhs
        else if (lhs.scope == ReferenceScope.Verse && endText.all(Char::isDigit)) {
            endText.toIntOrNull()?.let { ReferenceInput(lhs.ref.copy(verse = it), ReferenceScope.Verse) }
        } else if (!endText.all(Char::isDigit) && !relative.matches(endText)) parseReferenceInput(endText)
        else parseReferenceInput("${lhs.ref.bookName} $endText")
        if (rhs == null) return null
        val start = endpoint(lhs, last = false) ?: return null
        val end = endpoint(rhs, last = true) ?: return null
        return if ((positions.getValue(start)) <= positions.getValue(end)) CanonSpan(start, end) else null
    }

    /**
     * Chapter and book inputs resolve to their first verse, or to their last verse when used as
     * the end. A book end uses its last chapter.
     */
    private fun endpoint(input: ReferenceInput, last: Boolean): Ref? =
        if (input.scope == ReferenceScope.Verse) input.ref.takeIf(catalog::valid)
        else {
            val chapter = if (input.scope == ReferenceScope.Book && last)
                catalog.chapterCounts.getValue(input.ref.book) else input.ref.chapter
            catalog.canonicalVerses(input.ref.book, chapter).let { if (last) it.lastOrNull() else it.firstOrNull() }
        }

    /**
     * The span is inclusive, so the end index gets +1.
     */
    fun verses(span: CanonSpan): List<Ref> =
        catalog.canon.subList(positions.getValue(span.start), positions.getValue(span.end) + 1)
}
