package co.zalvotra.bible

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Each item must be a List<Ref> row; the unchecked cast fails otherwise. Five cells per row.
 */
class BookRowItem(private val items: List<*>, private val app: BibleModel, private val currentBook: String) {
    /**
     * Callbacks depending on app or currentBook are remembered with those keys, so they rebuild
     * when either changes.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = ProgressRow(
        items[index] as List<Ref>,
        5,
        remember(app) { VerseLabel(app) },
        remember(app, currentBook) { CompletionReference(app) },
        remember(app, currentBook) { IsAnchorVerse(app) },
        remember { VerseKey },
        remember(app) { OpenVerse(app) },
    )
}
