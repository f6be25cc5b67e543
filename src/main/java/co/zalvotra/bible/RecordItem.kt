package co.zalvotra.bible

/** A row of the Record progress book list. */
internal typealias RecordItem = Book
