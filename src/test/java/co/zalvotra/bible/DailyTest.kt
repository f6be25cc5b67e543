/*
 * Tests the span parser over the canon, the daily Atom feed reader and DailySelections' per-day
 * cache with its offline fallback. One CanonRanges is built on the bundled catalog and shared by
 * the span tests and the selection tests. The selection test drives DailySelections with a fake
 * fetcher. The fetcher records each day it is asked for and returns whatever answer currently
 * holds, so fetch counts, cache hits and fallbacks can be checked without a network.
 */
package co.zalvotra.bible

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules beneath Find and the verse of the day: spans, the daily feed and the day's cache. */
@RunWith(RobolectricTestRunner::class)
class DailyTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * This parser is backed by the catalog, which knows each chapter's last verse. That lets it
     * expand Ruth to 4:22 and refuse John 3:16-99.
     */
    private val ranges = CanonRanges(ScriptureCatalog(context))

    @Test
    fun canonRangesReadSpansInEveryFormAndRejectReversedOnes() {
        val span = CanonSpan(Ref("JHN", 3, 16), Ref("JHN", 3, 18))
        // A hyphen, an en dash, "through" and a full reference on each side all give the same
        // span. ranges.verses expands that span to its three refs.
        listOf("John 3:16-18", "John 3:16–18", "John 3:16 through 18", "Jn 3:16 - John 3:18").forEach { assertEquals(it, span, ranges.parse(it)) }
        assertEquals(3, ranges.verses(span).size)
        // A span that crosses chapters is labelled with an en dash and the end chapter.
        assertEquals("John 3:35–4:2", ranges.parse("John 3:35-4:2")!!.label)
        // With two arguments, the first is the start and the second the end. The span may cross a
        // book boundary, here from Ruth's last verse to 1 Samuel 1:1.
        assertEquals(CanonSpan(Ref("RUT", 4, 22), Ref("1SA", 1, 1)), ranges.parse("Ruth 4:22", "1 Samuel 1:1"))
        assertEquals(CanonSpan(Ref("RUT", 1, 1), Ref("RUT", 4, 22)), ranges.parse("Ruth"))
        assertEquals(CanonSpan(Ref("PSA", 23, 1), Ref("PSA", 23, 6)), ranges.parse("Psalm 23"))
        // A reversed verse range, a reversed book order, a verse past the chapter's end and an
        // unknown start each parse to null.
        listOf("John 3:18-16", "Exodus 1 through Genesis 50", "John 3:16-99", "xyz-John 3").forEach { assertNull(it, ranges.parse(it)) }
    }

    @Test
    fun dailyFeedTakesTodaysEntryOnly() {
        val day = LocalDate.of(2025, 3, 9)
        // Builds an Atom entry whose updated timestamp carries the day; the parser picks the entry
        // whose date matches the requested day.
        fun entry(date: String, title: String) = "<entry><title>$title</title><updated>${date}T08:00:00Z</updated></entry>"
        val feed = "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Verse of the Day</title>" +
            entry("2025-03-08", "Psalm 1:1") + entry("2025-03-09", " John 3:16-17 ") + "</feed>"
        // The title of the matching entry comes back trimmed, and a day with no entry gives null.
        assertEquals("John 3:16-17", parseDailyFeed(feed, day))
        assertEquals("Psalm 1:1", parseDailyFeed(feed, day.minusDays(1)))
        assertNull(parseDailyFeed(feed, day.plusDays(1)))
        // The same feed with a doctype in place of the XML declaration parses to null.
        assertNull(parseDailyFeed(feed.replace("<?xml version=\"1.0\"?>", "<!doctype feed>"), day))
    }

    @Test
    fun dailySelectionsCacheEachDayAndFallBack() = runBlocking {
        val cache = context.getSharedPreferences("daily-test", Context.MODE_PRIVATE)
        val feeds = mutableListOf<LocalDate>()
        // This is the fake feed's reply. It is reassigned below to show that a day already cached
        // is not fetched again.
        var answer: () -> String? = { "John 3:16-18" }
        val selections = DailySelections(cache, ranges) { feeds += it; answer() }
        val day = LocalDate.of(2025, 3, 9)
        // true marks a selection taken from the feed; the offline fallbacks below carry false.
        val online = DailySelection(CanonSpan(Ref("JHN", 3, 16), Ref("JHN", 3, 18)), true)
        assertEquals(online, selections.select(day))
        answer = { "Genesis 1" }
        // A second select for the same day returns the cached span although the feed now answers
        // Genesis 1, and the feed was asked only once.
        assertEquals(online, selections.select(day))
        assertEquals(listOf(day), feeds)
        // A new DailySelections on the same preferences reads the cached day; its fetcher would
        // throw if it were called.
        assertEquals(online, DailySelections(cache, ranges) { error("fetched again") }.select(day))
        // The fallback is dailyPassage(day): its ref through verse end in the same chapter,
        // flagged as not from the feed.
        fun offline(day: LocalDate) = dailyPassage(day).let { DailySelection(CanonSpan(it.ref, it.ref.copy(verse = it.end)), false) }
        // While the feed answers Genesis 1, the next day gives the offline passage, and so does
        // the day after, when the fetch throws IOException.
        assertEquals(offline(day.plusDays(1)), selections.select(day.plusDays(1)))
        answer = { throw IOException("offline") }
        assertEquals(offline(day.plusDays(2)), selections.select(day.plusDays(2)))
        (1L..70L).forEach { cache.edit().putString(day.minusDays(it).toString(), "x").apply() }
        selections.select(day.plusDays(3))
        assertEquals(61, cache.all.size)
        assertTrue(cache.contains(day.plusDays(3).toString()))
        assertFalse(cache.contains(day.minusDays(70).toString()))
    }
}
