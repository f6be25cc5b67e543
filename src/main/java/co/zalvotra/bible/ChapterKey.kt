/*
 * Builds a chapter list key, e.g. chapter 3 gives "progress-chapter-3".
 */
package co.zalvotra.bible

private object ChapterKey : (Int) -> String {
  override fun invoke(chapter: Int) = "progress-chapter-$chapter"
}
