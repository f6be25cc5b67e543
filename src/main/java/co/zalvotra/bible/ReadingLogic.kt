package co.zalvotra.bible

import java.time.LocalDate

val books: List<Book> =
    ""
        .trim()
        .lines()
        .map { line ->
            val parts = line.split(*charArrayOf())
            Book(parts[0], parts[1], parts[2], parts.size == 4)
        }

val booksByCode: Map<String, Book> = books.associateBy { it.code }
val bookOrder: Map<String, Int> = books.mapIndexed { index, book -> book.code to index }.toMap()

private val aliases: Map<String, Book> =
    buildMap {
        books.forEach { book ->
            listOf(book.name, book.short, book.code).forEach { put(bookToken(it), book) }
        }
        val extra =
            mapOf(
                "psalm" to "", "" to "", "" to "", "" to "", "" to "",
                "matt" to "", "" to "", "" to "", "" to "",
                "songofsongs" to "", "canticles" to "",
                "" to "", "" to "", "" to "", "" to "",
                "revelations" to "",
            )
        extra.forEach { (alias, code) -> put(alias, booksByCode.getValue(code)) }
    }

private val referencePattern = Regex("")

/** Picks the reading for a day, cycling through the list by epoch day. */
fun dailyPassage(day: LocalDate = LocalDate.now()): Passage {
    val index = Math.floorMod(day.toEpochDay(), dailyReadings.size.toLong()).toInt()
    return dailyReadings[index]
}

fun wordCount(text: String): Int = wordPattern.findAll(text.replace("", "").replace("", "")).count()

fun estimatedMillis(
    words: Int,
    wpm: Int
): Float = maxOf(words, 1) * 60_000f / wpm.coerceIn(40, 900)

private fun bookToken(text: String): String = text.lowercase().filter(Char::isLetterOrDigit)

fun parseReference(text: String): Ref? = parseReferenceInput(text)?.ref

fun parseReferenceInput(text: String): ReferenceInput? {
    // Each match is replaced by the length of its first group followed by a space.
    val normalized = Regex("", RegexOption.IGNORE_CASE).replace(text.trim()) { "${it.groupValues[1].length} " }
    val m = referencePattern.matchEntire(normalized) ?: return null
    val book = aliases[bookToken(m.groupValues[1])] ?: return null
    val chapterText = m.groupValues[2].ifEmpty { "1" }
    val verseText = m.groupValues[3]
    val scope =
        when {
            verseText.isNotEmpty() || (book.singleChapter && m.groupValues[2].isNotEmpty()) -> ReferenceScope.Verse
            m.groupValues[2].isNotEmpty() -> ReferenceScope.Chapter
            else -> ReferenceScope.Book
        }
    if (book.singleChapter && verseText.isEmpty()) return ReferenceInput(Ref(book.code, 1, chapterText.toIntOrNull()?.takeIf { it > 0 } ?: return null), scope)
    val chapter = chapterText.toIntOrNull()?.takeIf { it > 0 } ?: return null
    val verse = verseText.ifEmpty { "1" }.toIntOrNull()?.takeIf { it > 0 } ?: return null
    return ReferenceInput(Ref(book.code, chapter, verse), scope)
}

/** Shares the elapsed time among sufficiently visible rows by exposure, relative to each row's estimated reading time. */
fun readingCredits(
    rows: List<Exposure>,
    elapsed: Float,
    wpm: Int,
    sensitivity: Float,
    eligible: Boolean
): Map<Ref, Float> =
    if (!eligible || elapsed !in 1f..1_000f) {
        emptyMap()
    } else {
        val received =
            rows
                .filter { it.visible >= 0.15f }
                .map { candidate ->
                    candidate to (candidate.visible.coerceIn(0f, 1f) * candidate.focus.coerceIn(0f, 1f))
                }
        val total = received.sumOf { it.second.toDouble() }.toFloat()
        if (total == 0f) emptyMap() else received.associate {
            val (exposure, share) = it
            exposure.ref to (share * elapsed / total.coerceAtLeast(0.5f) * sensitivity / estimatedMillis(exposure.words, wpm))
        }
    }

val wordPattern = Regex("")

private val dailyReadings: List<Passage> = listOf(
    Passage(Ref("", 23, 1), 3), Passage(Ref("", 11, 28), 30), Passage(Ref("", 40, 28), 31),
    Passage(Ref("", 4, 6), 7), Passage(Ref("", 46, 1), 3), Passage(Ref("", 8, 38), 39),
    Passage(Ref("", 6, 8)), Passage(Ref("", 15, 4), 5), Passage(Ref("", 3, 22), 24),
    Passage(Ref("", 12, 1), 2), Passage(Ref("", 121, 1), 4), Passage(Ref("", 1, 5)),
    Passage(Ref("", 3, 5), 6), Passage(Ref("COL", 3, 12), 14), Passage(Ref("NUM", 6, 24), 26),
    Passage(Ref("", 12, 9), 12), Passage(Ref("", 119, 105)), Passage(Ref("", 14, 26), 27),
    Passage(Ref("", 41, 10)), Passage(Ref("", 5, 14), 16), Passage(Ref("", 34, 17), 18),
    Passage(Ref("", 13, 4), 7), Passage(Ref("", 1, 9)), Passage(Ref("", 5, 6), 7),
    Passage(Ref("", 139, 23), 24), Passage(Ref("", 5, 22), 23), Passage(Ref("", 15, 13)),
    Passage(Ref("", 4, 16), 18), Passage(Ref("", 31, 8)), Passage(Ref("", 3, 17), 19),
    Passage(Ref("", 6, 32), 34), Passage(Ref("", 19, 14))
)

val defaultCategories = listOf(
    HighlightCategory("Important", "", "Important passages"),
    HighlightCategory("Encouragement", "", "Encouragement and promises"),
    HighlightCategory("Wisdom", "", "Wisdom and understanding"),
    HighlightCategory("Warning", "", "Warnings and conviction")
)
