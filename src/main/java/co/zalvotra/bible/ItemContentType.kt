/*
 * Maps a list index to the content type that contentType gives for the item at that index; an
 * index outside the list throws.
 */
package co.zalvotra.bible

class ItemContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
