/*
 * Maps a list index to the key computed from the item at that index; an index outside the list
 * throws.
 */
package co.zalvotra.bible

class NestedItemKey(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(i: Int) = key(items[i])
}
