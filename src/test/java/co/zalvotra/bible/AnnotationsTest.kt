package co.zalvotra.bible

import android.os.Looper
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Annotating a passage, finding and deleting it in the Library, and the rules beneath. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class AnnotationsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val john316 = Passage(Ref("JHN", 3, 16))

    /** The loaded model, with the start's intro dismissed and the stars off. */
    private fun app(): BibleModel {
        val state = ViewModelProvider(rule.activity)[BibleActivityModel::class.java]
        // The start's spinner keeps Compose from idling, so the load is awaited on the looper itself.
        repeat(200) { if (state.app == null) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } }
        state.intro = false
        // The star field's frame loop would keep Compose busy too.
        state.app!!.run { change(preferences.copy(stars = false)) }
        // Robolectric keeps the first test's Application in the ViewModel factory, and with it that test's storage.
        state.app!!.erase(progress = true, notes = true)
        rule.waitForIdle()
        return state.app!!
    }

    /** The Library's cards, top to bottom, by their edit controls' labels. */
    private fun cards() = rule.onAllNodes(hasContentDescription("Edit ", substring = true)).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.ContentDescription].single().removePrefix("Edit ") }

    /** What a restart loads. */
    private fun stored(app: BibleModel) = app.data.load().annotations.sortedBy { it.id }

    @Test
    fun annotatesAVerseTappedInTheReader() {
        val app = app()
        app.open(john316.ref)
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("verse-JHN.3.16")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("verse-JHN.3.16").performClick()
        rule.onNodeWithTag("annotation-note").performTextInput("gift of life")
        rule.onNodeWithTag("annotation-bookmark").performClick()
        // A phrase the verse lacks is an error and its colour cannot be chosen; one it holds can.
        rule.onNodeWithText("Specific text").performClick()
        rule.onNodeWithTag("annotation-quote").performTextInput("so hated")
        rule.onNodeWithTag("highlight-1").performClick()
        assertEquals(listOf(Annotation(john316, "gift of life", bookmark = true, changed = 0)), app.annotations.map { it.copy(changed = 0) })
        rule.onNodeWithTag("annotation-quote").performTextReplacement("so loved")
        rule.onNodeWithTag("highlight-1").performClick()
        assertEquals(Annotation(john316, "gift of life", 1, true, "so loved", "WEB", 0), app.annotations.single().copy(changed = 0))
        // The Reader colours only the phrase (and the verse number, always accented).
        val verse = rule.onNodeWithTag("scripture-text-JHN.3.16", useUnmergedTree = true).fetchSemanticsNode().config[SemanticsProperties.Text].single()
        assertEquals(listOf("16  ", "so loved"), verse.spanStyles.filter { it.item.color.isSpecified }.map { verse.text.substring(it.start, it.end) })
        // Widened to 3:16-18, the Reader's selection follows and the range is an annotation of its own;
        // Mark read credits its verses.
        rule.onNodeWithTag("annotation-end").performClick()
        rule.onNodeWithText("18").performClick()
        rule.onNodeWithTag("verse-JHN.3.18").assertIsSelected()
        rule.onNodeWithTag("annotation-bookmark").performClick()
        rule.onNodeWithText("Mark read").performClick()
        assertEquals(listOf(1f, 1f, 1f, 0f), (16..19).map { app.completion(Ref("JHN", 3, it)) })
        rule.onNodeWithText("Library").performClick()
        rule.waitForIdle()
        assertEquals(listOf("John 3:16–18", "John 3:16"), cards())
        assertEquals(listOf("JHN.3.16.16", "JHN.3.16.18"), stored(app).map { it.id })
        assertEquals(app.annotations.sortedBy { it.id }, stored(app))
    }

    @Test
    fun findsEditsAndDeletesInTheLibrary() {
        val app = app()
        app.save(Annotation(john316, note = "Eternal life promised", category = 2))
        app.save(Annotation(Passage(Ref("GEN", 1, 1), 3), bookmark = true))
        rule.onNodeWithTag("tab-Library").performClick()
        rule.onNodeWithTag("library-search").performTextInput("eternal")
        rule.waitForIdle()
        assertEquals(listOf("John 3:16"), cards())
        rule.onNodeWithTag("library-search").performTextReplacement("zebra")
        rule.onNodeWithText("No matching passages").assertExists()
        rule.onNodeWithTag("library-search").performTextReplacement("")
        // The edit control opens the card's sheet, where Clear removes the highlight.
        rule.onNodeWithContentDescription("Edit John 3:16").performClick()
        rule.onNodeWithText("Clear").performClick()
        assertEquals(Annotation(john316, note = "Eternal life promised", changed = 0), app.annotations.first().copy(changed = 0))
        rule.onNodeWithTag("annotations-close").performClick()
        // Delete asks first: Cancel keeps the card, Remove removes it.
        rule.onNodeWithContentDescription("Delete John 3:16").performClick()
        rule.onNodeWithText("Cancel").performClick()
        assertEquals(listOf("John 3:16", "Genesis 1:1–3"), cards())
        rule.onNodeWithContentDescription("Delete John 3:16").performClick()
        rule.onNodeWithText("Remove").performClick()
        rule.waitForIdle()
        assertEquals(listOf("Genesis 1:1–3"), cards())
        assertEquals(listOf("GEN.1.1.3"), stored(app).map { it.id })
        // A card opens its passage in the Reader.
        rule.onNodeWithText("Genesis 1:1–3").performClick()
        assertEquals(Screen.Reader, app.screen)
        assertEquals(Ref("GEN", 1, 1), app.anchor.ref)
    }

    @Test
    fun libraryFiltersAndSearch() {
        val app = app()
        rule.onNodeWithTag("tab-Library").performClick()
        rule.onNodeWithText("No saved passages here").assertExists()
        rule.onNodeWithText("Tap a verse to add a note, highlight, or bookmark.").assertExists()
        val note = Annotation(john316, note = "Love")
        val phrase = Annotation(Passage(Ref("GEN", 1, 1)), category = 0, snippet = "beginning", translation = "WEB")
        val verse = Annotation(Passage(Ref("PSA", 23, 1)), category = 1)
        val mark = Annotation(Passage(Ref("ROM", 8, 28)), bookmark = true)
        listOf(note, phrase, verse, mark).forEach { app.save(it); Thread.sleep(2) }
        rule.waitForIdle()
        // Newest change first.
        assertEquals(listOf("Romans 8:28", "Psalms 23:1", "Genesis 1:1", "John 3:16"), cards())
        fun filter(name: String, vararg shown: String) {
            rule.onAllNodesWithText(name)[0].performClick()
            rule.waitForIdle()
            assertEquals(name, shown.toList(), cards())
        }
        filter("Notes", "John 3:16")
        filter("Highlights", "Psalms 23:1", "Genesis 1:1")
        filter(app.preferences.categories[1].name, "Psalms 23:1")
        // Another filter drops the category choice.
        filter("Bookmarks", "Romans 8:28")
        filter("Highlights", "Psalms 23:1", "Genesis 1:1")
        filter("All", "Romans 8:28", "Psalms 23:1", "Genesis 1:1", "John 3:16")
        // Search matches label, note and snippet, trimmed and in any case.
        mapOf("ROMANS" to "Romans 8:28", " love " to "John 3:16", "Begin" to "Genesis 1:1").forEach { (query, card) ->
            rule.onNodeWithTag("library-search").performTextReplacement(query)
            rule.waitForIdle()
            assertEquals(query, listOf(card), cards())
        }
        rule.onNodeWithTag("library-search").performTextReplacement("Psalms 24")
        rule.onNodeWithText("No matching passages").assertExists()
        rule.onNodeWithText("Tap a verse to add a note, highlight, or bookmark.").assertDoesNotExist()
    }

    @Test
    fun annotationAndPassageRules() {
        val range = Passage(Ref("JHN", 3, 16), 18)
        assertTrue(listOf(16, 17, 18).all { Ref("JHN", 3, it) in range })
        assertFalse(listOf(Ref("JHN", 3, 15), Ref("JHN", 3, 19), Ref("JHN", 4, 16), Ref("ROM", 3, 16)).any { it in range })
        assertFalse(Ref("JHN", 3, 16) in Passage(Ref("JHN", 3, 16), 15))
        // The Reader's overlap rule: inclusive at both ends, against verses that join several numbers.
        assertTrue(Passage(Ref("JHN", 3, 3), 5).overlaps(Verse(Ref("JHN", 3, 5), 6, "")))
        assertTrue(Passage(Ref("JHN", 3, 7)).overlaps(Verse(Ref("JHN", 3, 5), 7, "")))
        assertFalse(Passage(Ref("JHN", 3, 3), 4).overlaps(Verse(Ref("JHN", 3, 5), 6, "")))
        assertFalse(range.overlaps(Verse(Ref("JHN", 4, 16), 16, "")))
        // Only a note, a category or a bookmark keeps an annotation; the id is its range.
        assertTrue(Annotation(range, note = " ", snippet = "so loved", translation = "WEB").empty)
        assertFalse(Annotation(range, note = "n").empty || Annotation(range, category = 0).empty || Annotation(range, bookmark = true).empty)
        assertEquals("JHN.3.16.18", Annotation(range, note = "a").id)
        assertEquals(Annotation(range).id, Annotation(range, bookmark = true).id)
        assertFalse(Annotation(range).id == Annotation(Passage(range.ref)).id)
    }

    @Test
    fun localDataSavesReplacesAndDeletesAnnotations() {
        val data = LocalData(rule.activity)
        val saved = Annotation(Passage(Ref("JHN", 3, 16), 18), "n", 2, true, "so loved", "WEB", 5)
        data.annotation(saved)
        data.annotation(Annotation(john316, bookmark = true, changed = 6))
        data.annotation(saved.copy(note = "m"))
        assertEquals(listOf(saved.copy(note = "m"), Annotation(john316, bookmark = true, changed = 6)), data.load().annotations.sortedBy { it.changed })
        // An empty annotation deletes the row of its range.
        data.annotation(Annotation(saved.passage))
        assertEquals(listOf(john316), data.load().annotations.map { it.passage })
    }
}
