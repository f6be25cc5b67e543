package co.zalvotra.bible

private enum class RecordMode(val label: String) { Books("Books"), Chapters("Chapters"), Range("Range"), Through("Through") }
