/*
 * Draws the Start reference field, and in Through mode also a heading and a button that fill the
 * through start from the app's anchor label. Edits go to rangeStart in Range mode and to
 * throughStart otherwise. The picker button marks PickFor.Start in the shared picker state.
 */
package co.zalvotra.bible

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class RecordStartItem(
    private val theme: BibleColors,
    private val throughStart: MutableState<String>,
    private val app: BibleModel,
    private val start: String,
    private val mode: MutableState<RecordMode>,
    private val rangeStart: MutableState<String>,
    private val picker: MutableState<PickFor?>,
) {
    @Composable
    fun invoke(item: LazyItemScope) {
      // The heading and shortcut button appear only in Through mode; Range mode shows just the
      // field.
      if (mode.value == RecordMode.Through) {
        Text(
          "Read through a location",
          color = theme.ink,
          fontWeight = FontWeight.SemiBold,
          fontSize = 17.sp,
        )
        Spacer(Modifier.height(6.dp))
        TextButton(
          onClick = {
            // Seed the start from the app's current anchor.
            throughStart.value = app.anchor.ref.label
          },
          contentPadding = PaddingValues(horizontal = 3.dp),
        ) { Text("Use first sermon passage") }
      }
      // The shown value is the start string passed in, so any change to either state, including
      // the button's, appears only when the caller rebuilds this item with the new text.
      ReferenceField(
        label = "Start",
        value = start,
        placeholder = if (mode.value == RecordMode.Range) "Genesis 1–20" else "Genesis 1:1",
        onValueChange = { next ->
          if (mode.value == RecordMode.Range) {
            rangeStart.value = next
          } else {
            throughStart.value = next
          }
        },
        onOpenPicker = { picker.value = PickFor.Start },
      )
    }
}
