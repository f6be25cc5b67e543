/*
 * Reports the coverage fraction for a book by passing its code to BibleModel.coverage.
 */
package co.zalvotra.bible

private class BookCoverage(
  private val app: BibleModel,
) : (Book) -> Float {
  override fun invoke(book: Book) = app.coverage(book.code)
}
