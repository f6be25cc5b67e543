package co.zalvotra.bible

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pinch
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Progress and Record progress, run from MainActivity as a user would, and the rules beneath them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ProgressTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private var scenario: ActivityScenario<MainActivity>? = null
    private lateinit var app: BibleModel

    @After
    fun close() {
        scenario?.close()
    }

    private fun start() {
        // The user database outlives a test here, so each starts from no progress.
        LocalData(context).use { it.settings(Preferences(intro = false, stars = false)); it.erase(true, false) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitUntil(20_000) { rule.onAllNodes(hasTestTag("home-settings")).fetchSemanticsNodes().isNotEmpty() }
        scenario!!.onActivity { app = ViewModelProvider(it)[BibleActivityModel::class.java].app!! }
    }

    /** Opens Record progress from Settings' Progress tracking group, in [mode]. */
    private fun record(mode: RecordMode) {
        start()
        rule.onNodeWithTag("home-settings").performClick()
        rule.onNodeWithTag("settings-Tracking").performScrollTo().performClick()
        rule.onNodeWithTag("settings-record").performScrollTo().performClick()
        rule.onNodeWithTag("record-mode-${mode.name}").performClick()
    }

    private fun preview(text: String) = rule.onNodeWithTag("record-preview").assertTextEquals("Mark read changes $text.")

    private fun markRead(status: String) {
        rule.onNodeWithTag("record-mark-read").performClick()
        rule.onNodeWithTag("record-status").assertTextEquals(status)
    }

    private fun verses(book: String, chapter: Int, range: IntRange) = range.map { Ref(book, chapter, it) }

    @Test
    fun marksABookFromProgressAndZooms() {
        start()
        rule.onNodeWithTag("tab-Progress").performClick()
        rule.onNodeWithContentDescription("Ruth, 0%").performClick()
        rule.onNodeWithText("Mark all read").performClick()
        rule.onNodeWithText("Apply this change to 85 verses.").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        assertEquals(0f, app.coverage("RUT"))
        rule.onNodeWithText("Mark all read").performClick()
        rule.onNodeWithText("Confirm").performClick()
        rule.onNodeWithText("100% read").assertExists()
        rule.onNodeWithTag("progress-chapter-4").assertTextEquals("4", "✓")
        rule.onNodeWithTag("progress-zoom-out").performClick()
        rule.onNodeWithContentDescription("Ruth, 100%").assertExists()
        // Spreading two fingers zooms in to the anchor's book, pinching them zooms out again.
        rule.onNodeWithTag("progress-page").performTouchInput { pinch(center - Offset(10f, 0f), center - Offset(150f, 0f), center + Offset(10f, 0f), center + Offset(150f, 0f)) }
        rule.onNodeWithText("Genesis").assertExists()
        rule.onNodeWithTag("progress-page").performTouchInput { pinch(center - Offset(150f, 0f), center - Offset(10f, 0f), center + Offset(150f, 0f), center + Offset(10f, 0f)) }
        rule.onNodeWithText("Entire Bible").assertExists()
        rule.onNodeWithTag("tab-Home").performClick()
        rule.onNodeWithContentDescription("Ruth, 100%").assertExists()
        rule.onNodeWithTag("home-settings").performClick()
        rule.onNodeWithTag("settings-Tracking").performScrollTo().performClick()
        rule.onNodeWithTag("settings-record").performScrollTo().performClick()
        rule.onNodeWithText("100% read").assertExists()
        rule.runOnUiThread { app.tab(Screen.Progress) }
        rule.onNodeWithContentDescription("Ruth, 100%").performClick()
        rule.onNodeWithText("Mark all unread").performClick()
        rule.onNodeWithText("Confirm").performClick()
        rule.onNodeWithText("0% read").assertExists()
    }

    @Test
    fun recordsBooks() {
        record(RecordMode.Books)
        rule.onNodeWithTag("record-mark-read").assertIsNotEnabled()
        rule.onNodeWithTag("record-book-JOS").performClick()
        rule.onNodeWithTag("record-book-RUT").performClick()
        preview("743 verses in 28 chapters of 2 books")
        markRead("Marked 743 verses read.")
        assertEquals(listOf(1f, 1f), listOf(app.coverage("JOS"), app.coverage("RUT")))
        rule.onNodeWithTag("record-book-RUT").assert(hasText("100% read"))
    }

    @Test
    fun recordsChaptersOfAPickedBook() {
        record(RecordMode.Chapters)
        rule.onNodeWithTag("record-choose-book").performClick()
        rule.onNodeWithTag("canonical-book-RUT").performClick()
        listOf("1", "2", "4").forEach { rule.onNodeWithText(it).performClick() }
        preview("67 verses in 3 chapters of 1 book")
        markRead("Marked 67 verses read.")
        assertEquals(listOf(1f, 0f, 1f), listOf(1, 3, 4).map { app.coverage("RUT", it) })
    }

    @Test
    fun recordsARangeAndRefusesABadOne() {
        record(RecordMode.Range)
        val start = rule.onNodeWithTag("reference-start")
        for (bad in listOf("John 3:18-16", "Xyz 3:16")) {
            start.performTextReplacement(bad)
            rule.onNodeWithText("Enter a valid range in reading order.").assertExists()
            rule.onNodeWithTag("record-mark-read").assertIsNotEnabled()
        }
        start.performTextReplacement("John 3:16-18")
        rule.onNodeWithTag("record-range-label").assertTextEquals("John 3:16–18")
        preview("3 verses in 1 chapter of 1 book")
        markRead("Marked 3 verses read.")
        assertEquals(3 / 36f, app.coverage("JHN", 3), 1e-6f)
    }

    @Test
    fun recordsThroughAPickedVerse() {
        record(RecordMode.Through)
        rule.onNodeWithTag("reference-end-picker").performClick()
        rule.onNodeWithTag("canonical-book-GEN").performClick()
        rule.onNodeWithTag("canonical-chapter-2").performClick()
        rule.onNodeWithTag("canonical-verse-3").performClick()
        rule.onNodeWithTag("reference-end").assert(hasText("Genesis 2:3"))
        rule.onNodeWithTag("record-range-label").assertTextEquals("Genesis 1:1–2:3")
        preview("34 verses in 2 chapters of 1 book")
        markRead("Marked 34 verses read.")
        assertEquals(listOf(1f, 1f, 0f), listOf(Ref("GEN", 1, 1), Ref("GEN", 2, 3), Ref("GEN", 2, 4)).map(app::completion))
    }

    @Test
    fun undoesTheLastChange() {
        record(RecordMode.Range)
        rule.runOnUiThread { app.credit(mapOf(Ref("JHN", 3, 16) to .5f), 1_000) }
        rule.onNodeWithTag("reference-start").performTextReplacement("John 3:16-18")
        markRead("Marked 3 verses read.")
        rule.onNodeWithTag("record-undo").assertIsEnabled().performClick()
        rule.onNodeWithTag("record-status").assertTextEquals("Restored 3 verses.")
        rule.onNodeWithTag("record-undo").assertIsNotEnabled()
        assertEquals(listOf(.5f, 0f, 0f), verses("JHN", 3, 16..18).map(app::completion))
    }

    @Test
    fun coverageMarkUndoAndPreviewRules() {
        val catalog = ScriptureCatalog(context)
        val data = LocalData(context)
        val model = BibleModel(Scripture(context, catalog), data, data.load())
        val john = verses("JHN", 3, 16..18)
        // Duplicates and refs outside the canon are dropped from the preview and the mark.
        assertEquals(ManualImpact(4, 2, 2), model.manualPreview(john + john + Ref("RUT", 1, 1) + Ref("JHN", 3, 99), true))
        assertEquals(3, model.mark(john + john, true))
        assertArrayEquals(floatArrayOf(3 / 36f, 3 / 879f, 0f, 3 / 7957f, 3 / 31102f), floatArrayOf(model.coverage("JHN", 3), model.coverage("JHN"), model.coverage(testament = 0), model.coverage(testament = 1), model.coverage()), 1e-9f)
        // Already-marked verses are skipped.
        assertEquals(ManualImpact(1, 1, 1), model.manualPreview(verses("JHN", 3, 16..19), true))
        assertEquals(1, model.mark(verses("JHN", 3, 16..19), true))
        assertEquals(0, model.mark(john, true))
        // Marking unread, then reading 3:16 again: the undo restores 3:17-19 and keeps that credit.
        assertEquals(4, model.mark(verses("JHN", 3, 16..19), false))
        model.credit(mapOf(Ref("JHN", 3, 16) to .25f), 1_000)
        assertEquals(3, model.undoManual())
        assertEquals(listOf(.25f, 1f, 1f, 1f), verses("JHN", 3, 16..19).map(model::completion))
        assertEquals((3.25f) / 36f, model.coverage("JHN", 3), 1e-6f)
        assertFalse(model.canUndoManual)
        assertEquals(0, model.undoManual())
        data.close()
    }

    @Test
    fun percentageAndDurationLabels() {
        assertEquals(listOf("0%", "0%", "<1%", "<1%", "1%", "50%", "100%"), listOf(0f, .0000005f, .000001f, .0095f, .00995f, .5f, 1f).map(::percentage))
        assertEquals(listOf("0 min", "<1 min", "59 min", "1 hr 30 min"), listOf(0L, 30_000L, 3_599_999L, 5_400_000L).map(::durationLabel))
    }
}
