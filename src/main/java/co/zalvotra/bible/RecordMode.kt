/*
 * Four record modes, each with a display label equal to its name.
 */
package co.zalvotra.bible

internal enum class RecordMode(val label: String) { Books("Books"), Chapters("Chapters"), Range("Range"), Through("Through") }
