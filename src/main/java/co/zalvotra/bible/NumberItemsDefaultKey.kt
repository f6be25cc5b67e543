/*
 * A key function that returns null for every number item, so it supplies no key.
 */
package co.zalvotra.bible

object NumberItemsDefaultKey : (Any?) -> Nothing? {
	override fun invoke(item: Any?): Nothing? = null
}
