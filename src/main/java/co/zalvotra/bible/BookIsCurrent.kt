/*
 * Tells whether a book is the one holding the model's anchor, by comparing codes.
 */
package co.zalvotra.bible

private class BookIsCurrent(
  private val app: BibleModel,
) : (Book) -> Boolean {
  override fun invoke(book: Book) = book.code == app.anchor.ref.book
}
