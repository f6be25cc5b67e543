package co.zalvotra.bible

// The level a find step picks: a book, a chapter or a verse.
enum class FindBy { Book, Chapter, Verse }
