/*
 * Offers two actions on the current book in a lazy list item: open it, or mark its verses through
 * manual buttons.
 */
package co.zalvotra.bible

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class ReadBookItem(
  private val app: BibleModel,
  private val currentBook: String,
  private val bookName: String,
  private val actionState: MutableState<Pair<List<Ref>, Boolean>>,
) {
  @Composable fun invoke(scope: LazyItemScope) {
    TextButton(
      onClick = { app.open(Ref(currentBook, 1, 1)) },
      content = { ReadButtonLabel(bookName).invoke(this) },
    )

    // Queues the manual action for every verse of the current book
    ManualButtons(
      onMark = { marked ->
        actionState.value = app.catalog.canon.filter { it.book == currentBook } to marked
      },
    )
  }
}
