/*
 * Maps a list index to contentType applied to the item at that index; an index outside the list
 * throws.
 */
package co.zalvotra.bible

class NestedItemContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
