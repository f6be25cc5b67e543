package co.zalvotra.bible

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Used as a LazyColumn item content lambda; index selects one entry of items, and each entry must
 * itself be a List.
 */
class ProgressPageItem(private val items: List<*>, private val app: BibleModel) :
  @Composable LazyItemScope.(Int) -> Unit {

  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // Throws if the entry is not a List; word and edit clicks do nothing here.
    ProgressRow(items[index] as List<*>, 5, onWordClick = {},
      onPositiveWordSignClick = { app.positiveWordSignCallback(it) },
      onNegativeWordSignClick = { app.negativeWordSignCallback(it) },
      onEditWordClick = {}, onRemoveWordClick = { app.removeCallback(it) })
  }
}
