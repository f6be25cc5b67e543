/*
 * Looks up a chapter's verses by number, where a verse covering a range answers for each number in
 * it. nearest falls back to the closest start, preferring the later verse on a tie.
 */
package co.zalvotra.bible

import kotlin.math.abs

data class ChapterContent(val verses: List<Verse>) {
    private val versesByNumber by lazy { buildMap { for (verse in verses) for (number in verse.ref.verse..verse.end) put(number, verse) } }
    fun at(number: Int): Verse? = versesByNumber[number]
    fun nearest(number: Int): Verse? = at(number) ?: verses.minWithOrNull(compareBy<Verse> { abs(it.ref.verse - number) }.thenBy { it.ref.verse < number })
}
