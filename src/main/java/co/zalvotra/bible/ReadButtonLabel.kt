/*
 * Renders the label "Read " plus the book name, for RowScope content such as a TextButton's.
 */
package co.zalvotra.bible

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ReadButtonLabel(
  private val bookName: String,
) {
  @Composable fun invoke(scope: RowScope) =
    Text("Read $bookName")
}
