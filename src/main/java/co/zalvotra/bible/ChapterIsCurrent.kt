/*
 * Matches a chapter only when the anchor has both currentBook and that number, so the same number
 * in another book never matches.
 */
package co.zalvotra.bible

private class ChapterIsCurrent(
  private val app: BibleModel,
  private val currentBook: String,
) : (Int) -> Boolean {
  override fun invoke(chapter: Int) =
    app.anchor.ref.book == currentBook && app.anchor.ref.chapter == chapter
}
