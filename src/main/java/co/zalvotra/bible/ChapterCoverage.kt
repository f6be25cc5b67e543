/*
 * Reports the coverage of one chapter number within the book fixed at construction.
 */
package co.zalvotra.bible

private class ChapterCoverage(
  private val app: BibleModel,
  private val currentBook: String,
) : (Int) -> Float {
  override fun invoke(chapter: Int) = app.coverage(currentBook, chapter)
}
