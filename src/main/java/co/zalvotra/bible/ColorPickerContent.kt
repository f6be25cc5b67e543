/*
 * Renders a scrollable editor for one RGB color: a header with a close icon, a preview swatch,
 * three channel controls, a grid of preset chips, and reset and done buttons. Every edit goes out
 * as a hex string through onChange, and the composable keeps no color of its own. The caller must
 * pass the new value back in as rgb before the preview, channels and chip highlight change.
 * Setting openDelegate to false is how both the close icon and Done dismiss it.
 */
package co.zalvotra.bible

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import kotlin.math.floor

@Composable
internal fun ColorPickerContent(
    rgb: Rgb,
    theme: BibleColors,
    label: String,
    defaultValue: String,
    openDelegate: MutableState<Boolean>,
    onChange: (String) -> Unit
) {
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 22.dp, vertical = 0.dp).padding(bottom = 20.dp).testTag("rgb-picker")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PageTitle(label, modifier = Modifier.weight(1f))
            // Closing only clears the flag; nothing is reverted, because each change has already
            // gone out through onChange.
            IconControl(Glyph.Close, "Close color picker", action = { openDelegate.value = false })
        }
        Spacer(modifier = Modifier.height(12.dp))
        // Live preview of the current color with its RGB values.
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(rgb.color).padding(horizontal = 15.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Both labels take their color from accentForeground applied to the swatch color, so
            // they are chosen against the color being previewed.
            Text("Preview", color = accentForeground(rgb.color), fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text("RGB ${rgb.red}, ${rgb.green}, ${rgb.blue}", color = accentForeground(rgb.color), fontSize = 13.sp, modifier = Modifier.testTag("rgb-preview"))
        }
        Spacer(modifier = Modifier.height(10.dp))
        // Each channel's two end colors copy rgb with just that channel set to 0 and 255. The
        // callback replaces only that channel and emits the result as hex.
        RgbChannel("Red", rgb.red, rgb.copy(red = 0).color, rgb.copy(red = 255).color) { onChange(rgb.copy(red = it).hex) }
        RgbChannel("Green", rgb.green, rgb.copy(green = 0).color, rgb.copy(green = 255).color) { onChange(rgb.copy(green = it).hex) }
        RgbChannel("Blue", rgb.blue, rgb.copy(blue = 0).color, rgb.copy(blue = 255).color) { onChange(rgb.copy(blue = it).hex) }
        Spacer(modifier = Modifier.height(10.dp))
        Text("Presets", color = theme.ink, fontWeight = FontWeight.SemiBold)
        BoxWithConstraints(Modifier.fillMaxWidth().padding(top = 4.dp)) {
            // Preset grid: column count derived from the available width
            val pad = 8.dp
            val totalPad = 2 * pad
            val chipSize = 38.dp

            val availW = maxWidth - totalPad
            // With maxWidth 300dp: availW is 284, each chip plus gap is 46, and 284 / 46 = 6.17
            // floors to 6 columns.
            val count = floor(availW.value / (chipSize.value + pad.value)).toInt()
            // chunked needs a size above zero, so widths under 46dp, where count is 0, fall back
            // to 5 columns. The cap at presets.size keeps the column count no larger than the
            // list.
            val gridCols = if (count > 0) minOf(count, presets.size) else 5
            Column {
                presets.chunked(gridCols).forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(pad)) {
                        // The preset whose hex equals the current color gets the ink border. The
                        // first element of each pair is the accessibility label.
                        row.forEach { p -> Box(Modifier.size(chipSize).clip(RoundedCornerShape(10.dp)).background(p.second.color).border(2.dp, if (p.second.hex == rgb.hex) theme.ink else theme.border, RoundedCornerShape(10.dp)).accessible(p.first).clickable { onChange(p.second.hex) }) }
                    }
                    // This gap is added after every row, the last one included.
                    Spacer(modifier = Modifier.height(pad))
                }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // Reset passes defaultValue through unchanged and leaves the picker open.
            TextButton(onClick = { onChange(defaultValue) }, modifier = Modifier.testTag("rgb-default")) { Text("Reset to default") }
            TextButton(onClick = { openDelegate.value = false }) { Text("Done", fontWeight = FontWeight.Bold) }
        }
    }
}
