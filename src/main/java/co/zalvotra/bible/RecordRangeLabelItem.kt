/*
 * Below the range inputs, shows either the parsed span's label in the accent serif style or a hint
 * asking for a valid range, or draws nothing when neither case applies.
 */
package co.zalvotra.bible

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class RecordRangeLabelItem(
    private val span: CanonSpan?,
    private val theme: BibleColors,
    private val start: String,
    private val end: String,
    private val mode: MutableState<RecordMode>,
) {
    @Composable
    fun invoke(item: LazyItemScope) {
      when {
        span != null -> Text(
          span.label,
          Modifier
            .padding(top = 6.dp)
            .testTag("record-range-label"),
          color = theme.accent,
          fontFamily = scriptureSerif,
          fontSize = 22.sp,
          lineHeight = 27.sp,
        )
        // Reached only when span is null. It needs a nonblank start plus either a nonblank end or
        // Range mode, so in Through mode a start with a blank end shows nothing.
        start.isNotBlank() && (end.isNotBlank() || mode.value == RecordMode.Range) ->
          Text("Enter a valid range in reading order.", color = theme.muted, fontSize = 14.sp)
      }
    }
}
