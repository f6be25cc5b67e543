/*
 * Maps a list index to the key computed from the item there; an index outside the list throws.
 */
package co.zalvotra.bible

class ItemKeyTwo(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(i: Int) = key(items[i])
}
