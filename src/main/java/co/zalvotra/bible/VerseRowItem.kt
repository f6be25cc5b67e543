/*
 * Renders one lazy-list row by casting the item at the given index to a list of references. It
 * then passes that list to ProgressRow with five columns, together with label, completion, anchor,
 * key and open callbacks bound to the model.
 */
package co.zalvotra.bible

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Each item must be a List<Ref> row of five verse cells.
 */
class VerseRowItem(private val items: List<*>, private val app: BibleModel) {
    /**
     * The callbacks are remembered only against app, so they are rebuilt only when the model
     * instance changes; they still read current model state each time they are invoked.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = ProgressRow(
        items[index] as List<Ref>,
        5,
        remember(app) { VerseLabel(app) },
        remember(app) { CompletionReference(app) },
        remember(app) { IsAnchorVerse(app) },
        remember { VerseKey },
        remember(app) { OpenVerse(app) },
    )
}
