/*
 * Maps a list index to the content type of the number item at that index.
 */
package co.zalvotra.bible

class NumberItemsContentType(
	private val contentType: (Any?) -> Any?,
	private val items: List<Any?>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? = contentType(items[index])
}
