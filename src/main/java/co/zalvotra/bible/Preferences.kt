/*
 * Holds the app's settings as one immutable value whose every field has a default, so
 * Preferences() with no arguments gives a complete default set.
 */
package co.zalvotra.bible

/**
 * As a data class, one setting changes through copy(), which keeps all other fields, and equality
 * compares every field, the categories list included.
 */
data class Preferences(
    val theme: String = "Dark",
    val oled: Boolean = true,
    val accent: String = "#04E800",
    val stars: Boolean = true,
    val starBrightness: Float = 0.72f,
    val starSpeed: Float = 1f,
    val reducedMotion: Boolean = false,
    val motionScale: Float = 1f,
    val font: String = "Source Serif 4",
    val fontSize: Int = 25,
    val lineSpace: Float = 1.46f,
    val bold: Boolean = false,
    val margin: Int = 26,
    val translation: String = "WEB",
    val verseNumbers: Boolean = true,
    val headings: Boolean = true,
    val autoHide: Boolean = true,
    val awake: Boolean = false,
    val wpm: Int = 200,
    val pauseOnTouch: Boolean = true,
    val resumeOnRelease: Boolean = false,
    val tracking: Boolean = true,
    val readingWpm: Int = 200,
    val sensitivity: Float = 1f,
    val idleMinutes: Int = 6,
    val intro: Boolean = true,
    val introSeconds: Int = 6,
    val openReader: Boolean = false,
    val categories: List<HighlightCategory> = defaultCategories,
)
