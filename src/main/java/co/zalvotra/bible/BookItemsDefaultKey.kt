/*
 * A key function that returns null for every item, so it supplies no key.
 */
package co.zalvotra.bible

object BookItemsDefaultKey : (Any?) -> Nothing? {
	override fun invoke(item: Any?): Nothing? = null
}
