/*
 * Makes a picked book the progress book by storing its code on the model.
 */
package co.zalvotra.bible

private class SelectBook(
  private val app: BibleModel,
) : (Book) -> Unit {
  override fun invoke(book: Book) {
    app.progressBook = book.code
  }
}
