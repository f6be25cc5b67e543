/*
 * Builds the colour setting controls for a Compose settings screen. ColorControl shows a row with
 * the label and a circular swatch of the current hex value. Tapping the row sets a saveable open
 * flag, which composes a modal bottom sheet holding ColorPickerContent; that content receives the
 * parsed colour, the default, the flag's state object and the change callback. RgbChannel edits
 * one 0–255 channel with a gradient slider and a numeric text field kept in step, and uses
 * parseRgbChannel to accept only in-range integers. presets is a fixed, ordered list of named
 * colours, each parsed to Rgb.
 */
package co.zalvotra.bible

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * The map at the end turns each name/hex pair into an Rgb, so the list holds parsed values in the
 * order written here.
 */
internal val presets: List<Pair<String, Rgb>> = listOf(
    "CHKN green" to "#04E800",
    "Emerald" to "#24C987",
    "Lime" to "#A6E541",
    "Forest" to "#268047",
    "Cyan" to "#1AD8D8",
    "Sky blue" to "#69BFFF",
    "Royal blue" to "#3C65E8",
    "Purple" to "#8254CD",
    "Violet" to "#A387F7",
    "Magenta" to "#E253CD",
    "Pink" to "#F28FB5",
    "Red" to "#E45552",
    "Orange" to "#F18A38",
    "Gold" to "#DAAA46",
    "Yellow" to "#F3D551",
    "White" to "#FFFFFF"
).map { (name, notation) -> name to Rgb.parse(notation) }

/**
 * Returns the number only if the whole string is an integer from 0 to 255: "128" gives 128, while
 * "256", "-1", "" and "12a" all give null.
 */
internal fun parseRgbChannel(value: String): Int? =
    value.toIntOrNull()?.takeIf { it in 0..255 }

/**
 * value is the stored hex string; the sheet's content gets both it and default, and edits flow
 * back out through change as a string.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ColorControl(label: String, value: String, default: String, change: (String) -> Unit) {
    val colors = LocalBibleColors.current
    // Re-parse whenever the stored hex changes.
    val rgb = remember(value) { Rgb.parse(value) }
    // The MutableState object itself is kept so it can be handed to ColorPickerContent, letting
    // the sheet's content share the same flag; rememberSaveable keeps the sheet open across
    // configuration changes.
    val openDelegate = rememberSaveable { mutableStateOf(false) }
    var open by openDelegate
    Row(
        Modifier.fillMaxWidth().heightIn(min = 62.dp).testTag("color-open-$label")
            .clickable(role = Role.Button) { open = true },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, Modifier.weight(1f), color = colors.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        // The 1.dp faint ring gives the swatch an edge even when its fill matches the background
        // behind it.
        Box(Modifier.size(23.dp).clip(CircleShape).background(rgb.color).border(1.dp, colors.faint, CircleShape))
        Spacer(Modifier.width(10.dp))
        Mark(Glyph.Right, Modifier.size(17.dp), colors.faint)
    }
    Hairline()
    // The sheet is composed only while open is true; dismissing it resets the flag, and
    // skipPartiallyExpanded makes it open straight to full height.
    if (open) {
        ModalBottomSheet(
            onDismissRequest = { open = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ) { Pane { ColorPickerContent(rgb, colors, label, default, openDelegate, change) } }
    }
}

/**
 * channel is the current 0–255 value; low and high are the gradient ends drawn on the track, and
 * change receives each accepted new value from either the slider or the text field.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun RgbChannel(label: String, channel: Int, low: Color, high: Color, change: (Int) -> Unit) {
    val colors = LocalBibleColors.current
    // text is kept apart from channel so partial or invalid typing, such as an empty field,
    // survives recomposition; focused uses plain remember, so it starts false again after
    // recreation.
    var focused by remember { mutableStateOf(false) }
    var text by rememberSaveable { mutableStateOf(channel.toString()) }
    // Runs whenever channel or focus changes, but rewrites the field only while it is unfocused:
    // typing "300" sends nothing, and leaving the field then restores the last accepted value, say
    // "200".
    LaunchedEffect(channel, focused) { if (!focused) text = channel.toString() }
    Column(Modifier.fillMaxWidth().padding(top = 7.dp)) {
        Text(label, color = colors.ink, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Slider(
                channel.toFloat(),
                { value ->
                    val next = value.roundToInt()
                    // Slider values are floats, so 127.6 becomes 128; text is set here directly
                    // because the effect above skips updates while the field has focus.
                    text = next.toString()
                    change(next)
                },
                Modifier.weight(1f).testTag("rgb-slider-$label").accessible("$label channel"),
                valueRange = 0f..255f,
                thumb = { RgbChannelThumb(colors) },
                track = {
                    Box(
                        Modifier.fillMaxWidth().height(9.dp).clip(CircleShape)
                            .background(Brush.horizontalGradient(listOf(low, high)))
                            .border(1.dp, colors.faint, CircleShape)
                    )
                }
            )
            OutlinedTextField(
                text,
                { value ->
                    text = value.filter { it.isDigit() }.take(3)
                    // Only in-range values reach change; "999" fits three digits but fails the
                    // 0..255 check, so nothing is sent and the field shows its error state while
                    // focused.
                    parseRgbChannel(text)?.let(change)
                },
                Modifier.width(74.dp).testTag("rgb-value-$label").accessible("$label value")
                    .onFocusChanged { focused = it.isFocused },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                isError = focused && parseRgbChannel(text) == null,
                singleLine = true
            )
        }
    }
}

/** The channel slider's thumb: an ink disc ringed with the panel colour so it shows on any track. */
@Composable
internal fun RgbChannelThumb(colors: BibleColors) {
    Box(Modifier.size(22.dp).clip(CircleShape).background(colors.ink).border(3.dp, colors.panel, CircleShape))
}
