package co.zalvotra.bible

/**
 * A user-named highlight category: its [name], the [color] of its swatch, and a [description].
 **/
data class HighlightCategory(val name: String, val color: String, val description: String)
