/*
 * Builds a list key from the book code, e.g. code "GEN" gives "progress-book-GEN".
 */
package co.zalvotra.bible

private object BookKey : (Book) -> String {
  override fun invoke(book: Book) = "progress-book-" + book.code
}
