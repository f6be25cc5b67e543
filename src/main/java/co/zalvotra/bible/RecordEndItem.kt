/*
 * Draws the End reference field, sending each edit to rangeEnd in Range mode and to throughEnd in
 * any other mode; the picker button marks PickFor.End in the shared picker state.
 */
package co.zalvotra.bible

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RecordEndItem(
    private val end: String,
    private val mode: MutableState<RecordMode>,
    private val rangeEnd: MutableState<String>,
    private val throughEnd: MutableState<String>,
    private val picker: MutableState<PickFor?>,
) {
    @Composable
    fun invoke(item: LazyItemScope) {
      // The field shows the end string passed in, not either state, so an edit appears only once
      // the caller rebuilds this item.
      ReferenceField(
        label = "End",
        value = end,
        placeholder = if (mode.value == RecordMode.Range) "Optional with a complete range" else "Genesis 20:18",
        onValueChange = { next ->
          if (mode.value == RecordMode.Range) {
            rangeEnd.value = next
          } else {
            throughEnd.value = next
          }
        },
        onOpenPicker = { picker.value = PickFor.End },
      )
    }
}
