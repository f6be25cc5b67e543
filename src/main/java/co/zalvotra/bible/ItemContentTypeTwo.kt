/*
 * Maps a list index to the content type that contentType gives for the item there; an index
 * outside the list throws.
 */
package co.zalvotra.bible

class ItemContentTypeTwo(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
