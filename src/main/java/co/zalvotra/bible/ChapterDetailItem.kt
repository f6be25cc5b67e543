package co.zalvotra.bible

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Detail block for one chapter: title, coverage, verse count and read button.
 */
private class ChapterDetailItem(
  private val ref: Ref,
  private val app: BibleModel,
  private val currentBook: String,
  private val currentChapter: Int?,
  private val verses: List<Ref>,
) {
  @Composable fun invoke(scope: LazyItemScope) {
    PageTitle(ref.chapterName)

    // currentChapter may be null; coverage is then asked with a null chapter.
    ProgressSummary(
      fraction = app.coverage(currentBook, currentChapter),
      label = "${verses.size} verses",
    )

    Spacer(Modifier.height(8.dp))

    // Opens ref itself, which may differ from the chapter used for coverage.
    GreenButton(
      label = "Read chapter",
      modifier = Modifier.fillMaxWidth(),
      onClick = { app.open(ref) },
    )
  }
}
