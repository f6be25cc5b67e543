/*
 * Checks the core rules against the bundled data under Robolectric: parsing typed references into
 * a ref and a scope, the dotted ref keys and the keys they reject, the catalog's canon, chapter
 * sizes and offline text per translation, and LocalData's save-and-load round trip. Each test
 * stands alone. The catalog and LocalData are built on the Robolectric application context, so
 * they read the app's own assets and storage.
 */
package co.zalvotra.bible

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The reference rules, saved keys, the bundled catalog and the user database. */
@RunWith(RobolectricTestRunner::class)
class CoreTest {
    /**
     * The Robolectric application, used by the catalog and LocalData tests to reach the bundled
     * assets and the user database.
     */
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun referencesReadNamesShortNamesCodesAliasesAndRomanNumerals() {
        // Each text maps to the ref and scope it must parse to. A chapter alone, like "Psalm 23",
        // gives verse 1 at Chapter scope, and a bare book gives 1:1 at Book scope. In a
        // single-chapter book such as Jude or III John, the number is read as the verse in chapter
        // 1.
        val expected = mapOf(
            "John 3:16" to ReferenceInput(Ref("JHN", 3, 16), ReferenceScope.Verse),
            "JHN 3:16" to ReferenceInput(Ref("JHN", 3, 16), ReferenceScope.Verse),
            "gen 1:3" to ReferenceInput(Ref("GEN", 1, 3), ReferenceScope.Verse),
            "1 John 2:1" to ReferenceInput(Ref("1JN", 2, 1), ReferenceScope.Verse),
            "I John 2:1" to ReferenceInput(Ref("1JN", 2, 1), ReferenceScope.Verse),
            "III John 4" to ReferenceInput(Ref("3JN", 1, 4), ReferenceScope.Verse),
            "Psalm 23" to ReferenceInput(Ref("PSA", 23, 1), ReferenceScope.Chapter),
            "Ps 23" to ReferenceInput(Ref("PSA", 23, 1), ReferenceScope.Chapter),
            "Song of Songs 2:1" to ReferenceInput(Ref("SNG", 2, 1), ReferenceScope.Verse),
            "Canticles 2" to ReferenceInput(Ref("SNG", 2, 1), ReferenceScope.Chapter),
            "Revelations 22:21" to ReferenceInput(Ref("REV", 22, 21), ReferenceScope.Verse),
            "Jude 5" to ReferenceInput(Ref("JUD", 1, 5), ReferenceScope.Verse),
            "Isaiah" to ReferenceInput(Ref("ISA", 1, 1), ReferenceScope.Book),
        )
        // The input text is the assertion message, so a failure names the text that parsed
        // wrongly.
        expected.forEach { (text, input) -> assertEquals(text, input, parseReferenceInput(text)) }
        // An empty string, an unknown book, chapter zero, verse zero and a number with no book
        // must each parse to null.
        listOf("", "xyz", "John 0", "John 3:0", "12").forEach { assertNull(it, parseReferenceInput(it)) }
        assertEquals(66, books.size)
        // The single-chapter books are listed in canonical order, so a change in order fails this
        // check as well.
        assertEquals(listOf("OBA", "PHM", "2JN", "3JN", "JUD"), books.filter { it.singleChapter }.map { it.code })
        // The private-use characters around "the" add no words, so the count is 3.
        assertEquals(3, wordCount("In \ue000the\ue001 beginning"))
    }

    @Test
    fun refKeysRoundTrip() {
        val ref = Ref("1JN", 2, 15)
        // A key is the book, chapter and verse joined by dots, and fromKey must give back the same
        // ref.
        assertEquals("1JN.2.15", ref.key)
        assertEquals(ref, Ref.fromKey(ref.key))
        // fromKey returns null for an unknown book, a missing verse, chapter zero and a chapter
        // that is not a number.
        listOf("XXX.1.1", "GEN.1", "GEN.0.1", "GEN.a.1").forEach { assertNull(it, Ref.fromKey(it)) }
    }

    @Test
    fun catalogHoldsTheCanonIndexAndOfflineText() {
        val catalog = ScriptureCatalog(context)
        // The canon holds one entry per verse: 31,102 in all.
        assertEquals(31_102, catalog.canon.size)
        assertEquals(50, catalog.chapterCounts["GEN"])
        assertEquals(150, catalog.chapterCounts["PSA"])
        assertEquals(1, catalog.chapterCounts["JUD"])
        assertEquals(36, catalog.chapterSizes["JHN" to 3])
        // The WEB index puts a verse-0 row for each chapter before its verses. The 1,189 verse-0
        // rows therefore match the number of chapters in the 66 books.
        val index = catalog.index("WEB")
        assertEquals(listOf(Ref("GEN", 1, 0), Ref("GEN", 1, 1)), index.rows.take(2))
        assertEquals(1_189, index.rows.count { it.verse == 0 })
        // ASV has no text here: its index holds the chapter headings alone.
        assertEquals(1_189, catalog.index("ASV").rows.size)
        // offline returns one chapter of a translation, and at(verse) finds a verse by its number
        // or gives null, hence the !! on known verses.
        val web = catalog.offline("WEB", "JHN", 3)
        assertTrue(web.at(16)!!.text.startsWith("For God so loved the world"))
        assertTrue(catalog.offline("KJV", "JHN", 3).at(16)!!.text.contains("only begotten Son"))
        assertEquals("q1", catalog.offline("WEB", "PSA", 23).at(1)!!.style)
        assertTrue(catalog.offline("ASV", "JHN", 3).verses.isEmpty())
    }

    @Test
    fun localDataSavesAndLoads() {
        // use closes the data store when the block ends, even if an assertion fails.
        LocalData(context).use { data ->
            val session = ReadingSession(1_000L, 60_000L, "WEB", Ref("JHN", 3, 16))
            data.settings(Preferences(fontSize = 30, translation = "KJV"))
            data.remember(Anchor(Ref("JHN", 3, 16), 0.5f))
            data.recent(listOf(Ref("PSA", 23, 1)))
            // Progress is recorded by verse key, and the session is added to history. The second
            // call passes 0 for JHN.3.17 with no session, and the load then shows only JHN.3.16,
            // so a 0 entry leaves the loaded progress rather than being kept as 0.
            data.record(mapOf("JHN.3.16" to 1f, "JHN.3.17" to 0.4f), session)
            data.record(mapOf("JHN.3.17" to 0f), null)
            val loaded = data.load()
            assertEquals(30, loaded.preferences.fontSize)
            assertEquals("KJV", loaded.preferences.translation)
            assertEquals(Anchor(Ref("JHN", 3, 16), 0.5f), loaded.anchor)
            assertEquals(listOf(Ref("PSA", 23, 1)), loaded.recent)
            assertEquals(mapOf("JHN.3.16" to 1f), loaded.progress)
            assertEquals(listOf(session), loaded.history)
            // A translation that is not offline reads back as WEB.
            data.settings(Preferences(translation = "NIV"))
            assertEquals("WEB", data.load().preferences.translation)
        }
    }
}
