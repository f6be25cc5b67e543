package co.zalvotra.bible

/**
 * One of the packaged UI glyphs. Each carries its SVG stroke [path]; the presentation layer draws
 * the path and supplies color, size and stroke width.
 **/
@Suppress("unused")
enum class Glyph(val path: String) {
    /**
     * Paths use SVG path syntax. Each "M" starts a separate stroke and lowercase commands are
     * relative, so editing one segment shifts every later point in that subpath.
     */
    Book("M12 7v14 M3 18V4c4-1 7 0 9 3 2-3 5-4 9-3v14c-4-1-7 0-9 3-2-3-5-4-9-3z"),
    Home("M3 10l9-7 9 7v10a1 1 0 0 1-1 1h-4v-7H8v7H4a1 1 0 0 1-1-1z"),
    Find("M19 19l-4-4 M16.5 10a6.5 6.5 0 1 1-13 0 6.5 6.5 0 0 1 13 0z"),
    Grid("M3 3h7v7H3z M14 3h7v7h-7z M3 14h7v7H3z M14 14h7v7h-7z"),
    Settings("M4 6h16 M4 12h16 M4 18h16 M8 3v6 M15 9v6 M10 15v6"),
    Bookmark("M6 4h12v17l-6-4-6 4z"),
    Note("M5 3h10l4 4v14H5z M14 3v5h5 M8 12h8 M8 16h6"),
    Spark("M12 2c0 6 4 10 10 10-6 0-10 4-10 10 0-6-4-10-10-10 6 0 10-4 10-10z"),
    Arrow("M5 12h14 M13 6l6 6-6 6"),
    Right("M9 6l6 6-6 6"),
    Left("M15 6l-6 6 6 6"),
    Down("M6 9l6 6 6-6"),
    Up("M6 15l6-6 6 6"),
    Close("M6 6l12 12 M18 6L6 18"),
    Play("M8 4l12 8-12 8z"),
    Pause("M9 5v14 M15 5v14"),
    Plus("M5 12h14 M12 5v14"),
    /**
     * This is exactly the horizontal stroke of Plus, so the two glyphs line up when swapped.
     */
    Minus("M5 12h14"),
    Check("M5 12l4 4L19 6"),
    Clock("M21 12a9 9 0 1 1-18 0 9 9 0 0 1 18 0z M12 7v5l3 2"),
    Pen("M4 20l4-1 12-12-3-3L5 16z M14 7l3 3"),
    Expand("M9 4H4v5 M15 4h5v5 M20 15v5h-5 M4 15v5h5"),
}
