/*
 * Draws a book's header inside a lazy list item: a row where the book name takes the free width
 * next to previous and next controls, then a coverage summary for currentBook labelled with the
 * chapter count.
 */
package co.zalvotra.bible

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

private class BookHeaderItem(
  private val app: BibleModel,
  private val currentBook: String,
  private val count: Int,
  private val bookName: String,
) {
  @Composable fun invoke(scope: LazyItemScope) {
    Row(Modifier, Arrangement.Start, Alignment.CenterVertically) {
      PageTitle(bookName, Modifier.weight(1f))

      // changeBook gets currentBook and an offset, -1 here and 1 for the next control.
      IconControl(
        glyph = Glyph.Left,
        label = "Previous book",
        action = { changeBook(app, currentBook, -1) },
      )

      IconControl(
        glyph = Glyph.Right,
        label = "Next book",
        action = { changeBook(app, currentBook, 1) },
      )
    }

    // The fraction comes from the model on each composition, not from a stored value.
    ProgressSummary(
      fraction = app.coverage(currentBook),
      label = "$count chapters",
    )
  }
}
