/*
 * Renders a single-line reference text field with a trailing book control that calls onOpenPicker;
 * the caller owns both the text and the picker state.
 */
package co.zalvotra.bible

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** A typed reference, with a control at its end that opens the reference picker. */
@Composable
internal fun ReferenceField(
    label: String,
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    onOpenPicker: () -> Unit,
) {
    // The test tags come from the label, so "Start" gives "reference-start" for the field and
    // "reference-start-picker" for its control.
    val tag = "reference-" + label.lowercase()
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth().testTag(tag),
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        trailingIcon = { IconControl(Glyph.Book, "Choose $label", "$tag-picker", LocalBibleColors.current.muted, onOpenPicker) },
        singleLine = true,
    )
}
