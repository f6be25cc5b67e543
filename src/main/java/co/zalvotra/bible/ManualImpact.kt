/*
 * Immutable value holding three Int fields: verses, chapters, books.
 */
package co.zalvotra.bible

data class ManualImpact(val verses: Int, val chapters: Int, val books: Int)
