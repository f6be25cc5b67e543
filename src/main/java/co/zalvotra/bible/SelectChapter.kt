/*
 * Makes a picked chapter number the progress chapter on the model.
 */
package co.zalvotra.bible

private class SelectChapter(
  private val app: BibleModel,
) : (Int) -> Unit {
  override fun invoke(chapter: Int) {
    app.progressChapter = chapter
  }
}
