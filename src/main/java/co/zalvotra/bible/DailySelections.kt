/*
 * Produces one cached passage selection per day, preferring a reference from the online feed and
 * otherwise falling back to dailyPassage. The mutex serializes select, so a second caller for the
 * same day gets the first call's cached result instead of fetching again. Each entry is stored in
 * SharedPreferences under the day's ISO string as start key, end key and online flag joined by
 * pipes.
 */
package co.zalvotra.bible

import android.content.SharedPreferences
import java.time.LocalDate
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DailySelections(
    private val cache: SharedPreferences,
    private val ranges: CanonRanges,
    private val retrieve: suspend (LocalDate) -> String? = ::bibleGatewayReference,
) {
    private val lock = Mutex()

    suspend fun select(day: LocalDate): DailySelection = lock.withLock {
        val key = day.toString()
        read(cache.getString(key, null))?.let { return it }
        // Cancellation is rethrown so the coroutine still stops, while any other failure from
        // retrieval or parsing counts as no reference.
        val parsed = try {
            retrieve(day)?.let { text ->
                // Reference parsing runs on Dispatchers.Default, off the caller's thread.
                withContext(Dispatchers.Default) { ranges.parse(text) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // An online reference covering more than 12 verses is replaced by the fallback passage.
        val selection = if (parsed != null && ranges.verses(parsed).size <= 12) {
            DailySelection(parsed, online = true)
        } else {
            val fallback = dailyPassage(day)
            DailySelection(CanonSpan(fallback.ref, fallback.ref.copy(verse = fallback.end)), false)
        }
        val editor = cache.edit().putString(
            key,
            "${selection.span.start.key}|${selection.span.end.key}|${selection.online}",
        )
        // Keep only the 60 highest (most recent) day keys, plus today's.
        cache.all.keys.sortedDescending().drop(60).filter { it != key }.forEach(editor::remove)
        editor.apply()
        selection
    }

    private fun read(value: String?): DailySelection? {
        val parts = value?.split('|') ?: return null
        // A malformed or partial entry gives null, so select recomputes the selection and
        // overwrites the entry.
        if (parts.size != 3) return null
        val start = Ref.fromKey(parts[0]) ?: return null
        val end = Ref.fromKey(parts[1]) ?: return null
        return DailySelection(CanonSpan(start, end), parts[2] == "true")
    }
}
