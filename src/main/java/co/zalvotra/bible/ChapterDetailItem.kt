/*
 * Shows one chapter in a lazy list item: its title, a coverage summary with a verse count, and a
 * full-width button.
 */
package co.zalvotra.bible

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class ChapterDetailItem(
  private val ref: Ref,
  private val app: BibleModel,
  private val verses: List<Ref>,
) {
  @Composable fun invoke(scope: LazyItemScope) {
    PageTitle(ref.chapterName)

    // Coverage is of the detailed chapter, the one the button below opens.
    ProgressSummary(
      fraction = app.coverage(ref.book, ref.chapter),
      label = "${verses.size} verses",
    )

    // Adds 8 dp of space between the summary and the button.
    Spacer(Modifier.height(8.dp))

    // Opens ref itself.
    GreenButton(
      label = "Read chapter",
      modifier = Modifier.fillMaxWidth(),
      onClick = { app.open(ref) },
    )
  }
}
