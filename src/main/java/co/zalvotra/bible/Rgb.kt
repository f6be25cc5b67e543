package co.zalvotra.bible

import androidx.compose.ui.graphics.Color

/** A 24-bit RGB color. */
data class Rgb(val red: Int, val green: Int, val blue: Int) {

    /**
     * Channels are printed as two uppercase hex digits each, giving the "#RRGGBB" form that parse
     * reads back.
     */
    val hex: String get() = "#%02X%02X%02X".format(red, green, blue)

    val color: Color get() = Color(red, green, blue)

    companion object {
        /** Parses "#RRGGBB"; anything malformed falls back to green (#04E800). */
        fun parse(hex: String): Rgb {
            val digits = hex.removePrefix("#").takeIf { it.length == 6 }
            val value = digits?.toIntOrNull(16) ?: 0x04E800
            // Each channel takes one byte of the 24-bit value, so 0x04E800 gives red 4, green 232
            // and blue 0.
            return Rgb(value shr 16 and 0xFF, value shr 8 and 0xFF, value and 0xFF)
        }
    }
}
