/*
 * Describes a book by code and names; singleChapter defaults to false.
 */
package co.zalvotra.bible

data class Book(
    val code: String,
    val name: String,
    val short: String,
    val singleChapter: Boolean = false,
)
