package co.zalvotra.bible

/** How much of a reference is specified. */
enum class ReferenceScope {
    /**
     * Listed from least to most specific.
     */
    Book,
    Chapter,
    Verse,
}
