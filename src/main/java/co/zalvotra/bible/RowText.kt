package co.zalvotra.bible

/** A verse with its measured height and bottom edge. */
internal data class RowText(val verse: Verse, val height: Int, val bottom: Float)
