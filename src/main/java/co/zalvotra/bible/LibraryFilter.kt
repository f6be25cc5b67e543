/*
 * Library filter choices, each carrying its display title.
 */
package co.zalvotra.bible

enum class LibraryFilter(
    val title: String,
) {
    All("All"),
    Notes("Notes"),
    Highlights("Highlights"),
    Bookmarks("Bookmarks"),
}
