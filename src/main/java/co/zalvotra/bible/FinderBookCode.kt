/*
 * Returns a book's code wherever a (Book) -> String function is expected.
 */
package co.zalvotra.bible

internal object FinderBookCode : (Book) -> String {
	override fun invoke(book: Book): String = book.code
}
