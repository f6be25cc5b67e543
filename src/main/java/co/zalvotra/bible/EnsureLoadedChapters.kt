package co.zalvotra.bible

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlin.math.abs

/**
 * Loads the chapters currently in view (plus the one coming up at the end),
 * then, once more than 12 are loaded, drops the farthest chapters down to 10,
 * keeping the anchored one and everything in view.
 */
internal class EnsureLoadedChapters(
    private val index: ReaderIndex,
    private val chapters: SnapshotStateMap<Pair<String, Int>, Loaded>,
    private val app: BibleModel,
    private val provider: TranslationProvider,
) {
    /**
     * Loads each chapter in view, then the chapter that follows the last one, then trims the cache
     * once it holds more than 12.
     */
    suspend operator fun invoke(list: List<Pair<String, Int>>) {
        list.forEach { (bookId, chapter) ->
            chapters.ensure(provider, bookId, chapter)
        }
        list.lastOrNull()?.let { (lastBook, lastChapter) ->
            index.positions[Ref(lastBook, lastChapter, 0)]
                ?.let { index.rows.nextHeading(it + 1) }
                ?.let { next ->
                    chapters.ensure(provider, next.book, next.chapter)
                }
        }
        // With an empty list there is nothing to measure distance from, so nothing is dropped.
        if (chapters.size > 12 && list.isNotEmpty()) {
            val first = list.first()
            val anchorKey = app.anchor.ref.book to app.anchor.ref.chapter
            // Chapters of other books count as farthest of all.
            val farthestFirst = chapters.keys
                .filter { it !in list.toSet() && it != anchorKey }
                .sortedByDescending {
                    // Distance counts chapters from the first chapter in view; with 14 loaded, the
                    // 4 farthest go and 10 stay.
                    if (it.first == first.first) abs(it.second - first.second) else Int.MAX_VALUE
                }
            farthestFirst
                .take((chapters.size - 10).coerceAtLeast(0))
                .forEach { chapters.remove(it) }
        }
    }
}
