package co.zalvotra.bible

/**
 * index() accepts only these codes and falls back to WEB.
 */
val offlineTranslations = listOf(
    Translation("WEB", "World English Bible"),
    Translation("KJV", "King James Version"),
    Translation("ASV", "American Standard Version"),
)
