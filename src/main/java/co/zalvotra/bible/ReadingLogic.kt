/*
 * Defines the book table and the rules for turning typed text into a verse Ref, along with
 * daily-reading, word-count and reading-time helpers. The pipe-delimited book list feeds
 * booksByCode, bookOrder and a private alias map. parseReferenceInput normalises leading roman
 * numerals, splits the text with referencePattern, resolves the book through the aliases and then
 * fills in defaults. readingCredits shares elapsed time among visible rows, and estimatedMillis
 * turns each share into a fraction of that row's reading time.
 */
package co.zalvotra.bible

import java.time.LocalDate

/**
 * Each line is code|name|short with an optional fourth field, and splitting on '|' gives the Book
 * fields in that order.
 */
val books: List<Book> =
    """
GEN|Genesis|Gen
EXO|Exodus|Exod
LEV|Leviticus|Lev
NUM|Numbers|Num
DEU|Deuteronomy|Deut
JOS|Joshua|Josh
JDG|Judges|Judg
RUT|Ruth|Ruth
1SA|1 Samuel|1 Sam
2SA|2 Samuel|2 Sam
1KI|1 Kings|1 Kgs
2KI|2 Kings|2 Kgs
1CH|1 Chronicles|1 Chr
2CH|2 Chronicles|2 Chr
EZR|Ezra|Ezra
NEH|Nehemiah|Neh
EST|Esther|Esth
JOB|Job|Job
PSA|Psalms|Ps
PRO|Proverbs|Prov
ECC|Ecclesiastes|Eccl
SNG|Song of Songs|Song
ISA|Isaiah|Isa
JER|Jeremiah|Jer
LAM|Lamentations|Lam
EZK|Ezekiel|Ezek
DAN|Daniel|Dan
HOS|Hosea|Hos
JOL|Joel|Joel
AMO|Amos|Amos
OBA|Obadiah|Obad|1
JON|Jonah|Jonah
MIC|Micah|Mic
NAM|Nahum|Nah
HAB|Habakkuk|Hab
ZEP|Zephaniah|Zeph
HAG|Haggai|Hag
ZEC|Zechariah|Zech
MAL|Malachi|Mal
MAT|Matthew|Mt
MRK|Mark|Mk
LUK|Luke|Lk
JHN|John|Jn
ACT|Acts|Acts
ROM|Romans|Rom
1CO|1 Corinthians|1 Cor
2CO|2 Corinthians|2 Cor
GAL|Galatians|Gal
EPH|Ephesians|Eph
PHP|Philippians|Phil
COL|Colossians|Col
1TH|1 Thessalonians|1 Thess
2TH|2 Thessalonians|2 Thess
1TI|1 Timothy|1 Tim
2TI|2 Timothy|2 Tim
TIT|Titus|Titus
PHM|Philemon|Phlm|1
HEB|Hebrews|Heb
JAS|James|Jas
1PE|1 Peter|1 Pet
2PE|2 Peter|2 Pet
1JN|1 John|1 Jn
2JN|2 John|2 Jn|1
3JN|3 John|3 Jn|1
JUD|Jude|Jude|1
REV|Revelation|Rev
    """
        .trim()
        .lines()
        .map { line ->
            val parts = line.split('|')
            // singleChapter is true whenever a fourth field is present, whatever its value.
            Book(parts[0], parts[1], parts[2], parts.size == 4)
        }

val booksByCode: Map<String, Book> = books.associateBy { it.code }
/**
 * Gives the canonical position of each book in list order, so GEN maps to 0 and REV to 65.
 */
val bookOrder: Map<String, Int> = books.mapIndexed { index, book -> book.code to index }.toMap()

/**
 * Maps lower-case alphanumeric tokens to books, so "1 Samuel", "1 Sam" and "1SA" become "1samuel",
 * "1sam" and "1sa". When two entries give the same token, the later put wins.
 */
private val aliases: Map<String, Book> =
    buildMap {
        books.forEach { book ->
            listOf(book.name, book.short, book.code).forEach { put(bookToken(it), book) }
        }
        val extra =
            mapOf(
                "psalm" to "PSA", "pss" to "PSA", "prv" to "PRO", "eccles" to "ECC", "qoheleth" to "ECC",
                "matt" to "MAT", "mar" to "MRK", "luk" to "LUK", "jno" to "JHN",
                "songofsongs" to "SNG", "canticles" to "SNG",
                "philem" to "PHM", "hebr" to "HEB", "jam" to "JAS", "apocalypse" to "REV",
                "revelations" to "REV",
            )
        // getValue throws during initialisation if an extra alias names a code that is not in the
        // table.
        extra.forEach { (alias, code) -> put(alias, booksByCode.getValue(code)) }
    }

/**
 * Group 1 is the book text, which may start with a digit and must contain at least one non-digit,
 * non-space character. Group 2 is the chapter, and group 3 is a verse after ':' or '.'. "John
 * 3:16" gives "John", "3" and "16".
 */
private val referencePattern = Regex("""(\d?\s*[^\d\s][^\d]*?)\s*(?:(\d+)(?:\s*[:.]\s*(\d+))?)?""")

/** Picks the reading for a day, cycling through the list by epoch day. */
fun dailyPassage(day: LocalDate = LocalDate.now()): Passage {
    // floorMod keeps the index non-negative for negative epoch days: with 32 readings, day -1
    // gives 31 and day 32 wraps to 0.
    val index = Math.floorMod(day.toEpochDay(), dailyReadings.size.toLong()).toInt()
    return dailyReadings[index]
}

/**
 * Removes the two private-use marker characters before counting, so they neither join nor split
 * words.
 */
fun wordCount(text: String): Int = wordPattern.findAll(text.replace("\ue000", "").replace("\ue001", "")).count()

/**
 * Words are floored at 1 and wpm is clamped to 40..900. For example, 200 words at 200 wpm gives
 * 60000, and 0 words at 1000 wpm gives 60000/900 ≈ 66.7.
 */
fun estimatedMillis(
    words: Int,
    wpm: Int
): Float = maxOf(words, 1) * 60_000f / wpm.coerceIn(40, 900)

/**
 * "Song of Songs" becomes "songofsongs", which makes lookups ignore case, spaces and punctuation.
 */
private fun bookToken(text: String): String = text.lowercase().filter(Char::isLetterOrDigit)

/**
 * Keeps only the Ref and drops the scope.
 */
fun parseReference(text: String): Ref? = parseReferenceInput(text)?.ref

fun parseReferenceInput(text: String): ReferenceInput? {
    // Each match is replaced by the length of its first group followed by a space.
    val normalized = Regex("""^(i{1,3})\s+(?=\p{L})""", RegexOption.IGNORE_CASE).replace(text.trim()) { "${it.groupValues[1].length} " }
    val match = referencePattern.matchEntire(normalized) ?: return null
    // An unknown book name yields null.
    val book = aliases[bookToken(match.groupValues[1])] ?: return null
    // A missing chapter defaults to 1.
    val chapterText = match.groupValues[2].ifEmpty { "1" }
    val verseText = match.groupValues[3]
    val scope =
        when {
            // For a single-chapter book, the lone number is a verse, so the scope is Verse.
            verseText.isNotEmpty() || (book.singleChapter && match.groupValues[2].isNotEmpty()) -> ReferenceScope.Verse
            match.groupValues[2].isNotEmpty() -> ReferenceScope.Chapter
            else -> ReferenceScope.Book
        }
    // In that case the number is moved into the verse slot with chapter 1, so "Jude 5" gives JUD
    // 1:5 and plain "Jude" gives JUD 1:1 with scope Book.
    if (book.singleChapter && verseText.isEmpty()) return ReferenceInput(Ref(book.code, 1, chapterText.toIntOrNull()?.takeIf { it > 0 } ?: return null), scope)
    // Zero, negative or Int-overflowing numbers make toIntOrNull or takeIf fail, so the whole
    // parse returns null.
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
        // The time is credited to no one when the caller is ineligible or elapsed lies outside
        // 1..1000.
        emptyMap()
    } else {
        // Rows below 15% visibility are dropped, and each remaining row's share is its clamped
        // visible times its clamped focus.
        val received =
            rows
                .filter { it.visible >= 0.15f }
                .map { candidate ->
                    candidate to (candidate.visible.coerceIn(0f, 1f) * candidate.focus.coerceIn(0f, 1f))
                }
        val total = received.sumOf { it.second.toDouble() }.toFloat()
        // A zero total returns nothing rather than dividing by zero.
        if (total == 0f) emptyMap() else received.associate {
            val (exposure, share) = it
            // The total is floored at 0.5, so a lone row with share 0.2 gets 0.4 of elapsed
            // instead of all of it. One full row with 200 words at 200 wpm and elapsed 500 gets
            // 500/60000 ≈ 0.0083. A duplicate ref keeps the last row's value.
            exposure.ref to (share * elapsed / total.coerceAtLeast(0.5f) * sensitivity / estimatedMillis(exposure.words, wpm))
        }
    }

/**
 * Both straight and curly apostrophes count as word characters, so "don't" is one word.
 */
val wordPattern = Regex("""[\p{L}\p{N}'’]+""")

/**
 * Thirty-two entries, indexed by dailyPassage, so adding or removing any entry changes the pick
 * for every date.
 */
private val dailyReadings: List<Passage> = listOf(
    Passage(Ref("PSA", 23, 1), 3), Passage(Ref("MAT", 11, 28), 30), Passage(Ref("ISA", 40, 28), 31),
    Passage(Ref("PHP", 4, 6), 7), Passage(Ref("PSA", 46, 1), 3), Passage(Ref("ROM", 8, 38), 39),
    Passage(Ref("MIC", 6, 8)), Passage(Ref("JHN", 15, 4), 5), Passage(Ref("LAM", 3, 22), 24),
    Passage(Ref("HEB", 12, 1), 2), Passage(Ref("PSA", 121, 1), 4), Passage(Ref("JAS", 1, 5)),
    Passage(Ref("PRO", 3, 5), 6), Passage(Ref("COL", 3, 12), 14), Passage(Ref("NUM", 6, 24), 26),
    Passage(Ref("ROM", 12, 9), 12), Passage(Ref("PSA", 119, 105)), Passage(Ref("JHN", 14, 26), 27),
    Passage(Ref("ISA", 41, 10)), Passage(Ref("MAT", 5, 14), 16), Passage(Ref("PSA", 34, 17), 18),
    Passage(Ref("1CO", 13, 4), 7), Passage(Ref("JOS", 1, 9)), Passage(Ref("1PE", 5, 6), 7),
    Passage(Ref("PSA", 139, 23), 24), Passage(Ref("GAL", 5, 22), 23), Passage(Ref("ROM", 15, 13)),
    Passage(Ref("2CO", 4, 16), 18), Passage(Ref("DEU", 31, 8)), Passage(Ref("HAB", 3, 17), 19),
    Passage(Ref("MAT", 6, 32), 34), Passage(Ref("PSA", 19, 14))
)

/**
 * Four preset categories, each with a label, a hex colour string and a description.
 */
val defaultCategories = listOf(
    HighlightCategory("Important", "#E0B34A", "Important passages"),
    HighlightCategory("Encouragement", "#4CAF7A", "Encouragement and promises"),
    HighlightCategory("Wisdom", "#5B8DEF", "Wisdom and understanding"),
    HighlightCategory("Warning", "#E05A4F", "Warnings and conviction")
)
