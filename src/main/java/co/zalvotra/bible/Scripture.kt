package co.zalvotra.bible

import android.content.Context

/**
 * Resolves translations from [offlineTranslations], each backed by a provider
 * from [catalog]; unknown codes fall back to "WEB".
 */
class Scripture(context: Context, val catalog: ScriptureCatalog) {

    /**
     * Providers are looked up once here, so each later lookup by code reuses the same provider.
     */
    private val bundled: Map<String, TranslationProvider> =
        offlineTranslations.associate { it.code to catalog.provider(it.code) }

    init {
        // Remove stored licensed-provider preferences.
        context.deleteSharedPreferences("licensed-provider")
    }

    fun available(): List<Translation> = offlineTranslations

    /**
     * Any code not among the offline translations gets the WEB provider, and getValue throws if
     * WEB itself is absent.
     */
    fun provider(code: String): TranslationProvider = bundled[code] ?: bundled.getValue("WEB")
}

/**
 * index() accepts only these codes and falls back to WEB.
 */
val offlineTranslations = listOf(
    Translation("WEB", "World English Bible"),
    Translation("KJV", "King James Version"),
    Translation("ASV", "American Standard Version"),
)

/** A translation: its code (WEB, KJV, ASV) and full name. */
data class Translation(val code: String, val name: String)
