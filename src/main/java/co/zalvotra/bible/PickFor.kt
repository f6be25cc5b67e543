/*
 * Enum with exactly three cases: Book, Start and End.
 */
package co.zalvotra.bible

enum class PickFor { Book, Start, End }
