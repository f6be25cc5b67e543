package co.zalvotra.bible

/** A source of one translation's chapter text. */
interface TranslationProvider {
    /**
     * The translation whose chapters this provider loads; fixed for the provider's lifetime.
     */
    val translation: Translation

    /** Loads chapter [chapter] of [book]. */
    suspend fun load(book: String, chapter: Int): ChapterContent
}
