/*
 * Stores one passage's note, category and bookmark, identified by the passage's start key and end.
 */
package co.zalvotra.bible

data class Annotation(
    val passage: Passage,
    val note: String = "",
    val category: Int? = null,
    val bookmark: Boolean = false,
    val snippet: String = "",
    val translation: String = "",
    val changed: Long = System.currentTimeMillis(),
) {
    val id: String get() = "${passage.ref.key}.${passage.end}"

    /**
     * Snippet and translation don't count, so an annotation holding only those is empty.
     */
    val empty: Boolean
        get() =
            note.isBlank() && category == null && !bookmark
}
