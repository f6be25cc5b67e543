package co.zalvotra.bible

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Find scripture, the canonical reference picker and the verse of the day, run from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class FinderTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val state get() = ViewModelProvider(rule.activity)[BibleActivityModel::class.java]
    private val app get() = state.app!!

    private fun waitFor(tag: String? = null, text: String? = null) = rule.waitUntil(20_000) {
        rule.onAllNodes(if (tag != null) hasTestTag(tag) else hasText(text!!, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openFinder() {
        if (state.intro) rule.onNodeWithTag("daily-intro").performClick()
        waitFor("home-finder")
        rule.onNodeWithTag("home-finder").performClick()
        waitFor("find-input")
    }

    private fun assertReaderAt(ref: Ref) {
        rule.waitUntil(10_000) { app.screen == Screen.Reader }
        assertEquals(ref, app.anchor.ref)
    }

    private fun find(text: String) {
        rule.onNodeWithTag("find-input").performTextReplacement(text)
        rule.onNodeWithTag("find-input").performImeAction()
    }

    @Test
    fun typedReferenceOpensTheReaderOrShowsWhyNot() {
        waitFor("daily-intro")
        openFinder()
        find("xyz")
        rule.onNodeWithText("Enter a reference such as John 3:16.", substring = true).assertExists()
        find("John 30")
        rule.onNodeWithText("Enter a reference such as John 3:16.", substring = true).assertDoesNotExist()
        rule.onNodeWithText("This chapter is unavailable.", substring = true).assertExists()
        find("John 3:99")
        waitFor(text = "This chapter ends at verse 36.")
        find("Acts 8:37")
        waitFor(text = "Verse 37 is omitted in WEB. Choose verse 38 below.")
        waitFor("find-verse-38")
        find("I John 2:1")
        rule.onNodeWithTag("find-submit").performClick()
        assertReaderAt(Ref("1JN", 2, 1))
    }

    @Test
    fun pickersAndRecentPillsOpenTheReader() {
        waitFor("daily-intro")
        openFinder()
        rule.onNodeWithText("New Testament").performClick()
        rule.onNodeWithTag("find-book-JHN").performClick()
        rule.onNodeWithTag("find-chapter-3").performClick()
        waitFor("find-verse-16")
        rule.onNodeWithTag("find-verse-16").performClick()
        assertReaderAt(Ref("JHN", 3, 16))
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        openFinder()
        rule.onNodeWithText("Old Testament").performClick()
        rule.onNodeWithTag("find-book-RUT").performClick()
        rule.onNodeWithText("Open Ruth").performClick()
        assertReaderAt(Ref("RUT", 1, 1))
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        openFinder()
        rule.onNodeWithText("John 3:16").performClick()
        assertReaderAt(Ref("JHN", 3, 16))
    }

    @Test
    fun canonicalPickerHandsBackEachScope() {
        val chosen = mutableListOf<ReferenceInput>()
        waitFor("daily-intro")
        fun show(input: ReferenceInput?, bookOnly: Boolean) = rule.runOnUiThread {
            rule.activity.setContent { CanonReferencePicker(app.catalog, input, bookOnly, dismiss = {}) { chosen += it } }
        }
        show(null, bookOnly = true)
        rule.onNodeWithTag("canonical-book-RUT").performClick()
        show(ReferenceInput(Ref("JHN", 3, 1), ReferenceScope.Verse), bookOnly = false)
        rule.onNodeWithText("Chapter 3").performClick()
        rule.onNodeWithTag("canonical-chapter-4").performClick()
        rule.onNodeWithText("Whole chapter").performClick()
        rule.onNodeWithTag("canonical-verse-7").performClick()
        val expected = listOf(Ref("RUT", 1, 0) to ReferenceScope.Book, Ref("JHN", 4, 0) to ReferenceScope.Chapter, Ref("JHN", 4, 7) to ReferenceScope.Verse)
        assertEquals(expected.map { (ref, scope) -> ReferenceInput(ref, scope) }, chosen)
    }

    @Test
    fun dailyPageShowsTodaysPassageAndOpensIt() {
        // The intro shows the span and translation once the day's selection is made (and cached).
        waitFor(text = "  ·  WEB")
        val span = runBlocking { state.dailySelections.select(LocalDate.now()).span }
        rule.onNodeWithText("${span.label}  ·  WEB").assertExists()
        rule.onNodeWithTag("daily-intro").performClick()
        waitFor("home-daily")
        rule.onNode(hasTestTag("home-daily") and hasText(span.label, substring = true)).assertExists()
        rule.onNodeWithTag("home-daily").performClick()
        waitFor("daily-scripture")
        val first = app.catalog.offline(app.translation, span.start.book, span.start.chapter).at(span.start.verse)!!.text
        rule.onNodeWithTag("daily-scripture").assert(hasText(first.lineSequence().first().trim(), substring = true))
        rule.onNodeWithText("Read the passage").performClick()
        assertReaderAt(span.start)
    }
}
