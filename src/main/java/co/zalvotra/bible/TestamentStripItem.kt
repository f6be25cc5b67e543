/*
 * Lets TestamentStrip serve as a lazy list item, passing app and index with false as the third
 * argument.
 */
package co.zalvotra.bible

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class TestamentStripItem(
  private val app: BibleModel,
  private val index: Int,
) {
  @Composable fun invoke(scope: LazyItemScope) =
    TestamentStrip(app, index, false)
}
