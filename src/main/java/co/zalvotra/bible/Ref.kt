/*
 * Ref names a verse by book code, chapter and verse, formats readable labels and round-trips
 * through a dot-separated key.
 */
package co.zalvotra.bible

data class Ref(val book: String, val chapter: Int, val verse: Int) {
    val key: String get() = "$book.$chapter.$verse"
    /**
     * Unknown codes fall back to the raw code.
     */
    val bookName: String get() = booksByCode[book]?.name ?: book
    val chapterName: String get() = "$bookName $chapter"
    /**
     * Ref("JHN", 3, 16) gives "John 3:16".
     */
    val label: String get() = "$chapterName:$verse"

    companion object {
        fun fromKey(key: String): Ref? {
            val parts = key.split('.')
            if (parts.size != 3 || !booksByCode.containsKey(parts[0])) return null
            // The key needs exactly three parts, a known code and positive numbers, so "JHN.0.1"
            // yields null.
            return Ref(parts[0], parts[1].toIntOrNull()?.takeIf { it > 0 } ?: return null, parts[2].toIntOrNull()?.takeIf { it > 0 } ?: return null)
        }
    }
}
