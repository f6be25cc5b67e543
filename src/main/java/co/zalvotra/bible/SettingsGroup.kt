/*
 * Lists the settings sections in display order, each with the title, one-line summary and glyph
 * shown for it.
 */
package co.zalvotra.bible

internal enum class SettingsGroup(
    val title: String,
    val description: String,
    val icon: Glyph,
) {
    Appearance("Appearance", "Theme, accent, starfield and motion", Glyph.Spark),
    Reading("Reading", "Autoscroll, typography and Bible translations", Glyph.Book),
    Tracking("Progress tracking", "Reading estimates and manual corrections", Glyph.Grid),
    Highlights("Highlight categories", "Colors, names and descriptions", Glyph.Pen),
    Startup("Startup", "Daily verse and opening screen", Glyph.Clock),
    Data("Data and backups", "Export, restore and clear local data", Glyph.Bookmark),
}
