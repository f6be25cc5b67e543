/*
 * Drives the Find screen, the canonical reference picker and the daily page through MainActivity
 * with the Compose test APIs. The helpers share one path: wait for the daily intro, dismiss it,
 * open Find from Home, then type or pick a reference. The model's screen and anchor then confirm
 * that the Reader opened at the expected verse. The model comes from the activity's
 * BibleActivityModel, whose app is null until loading ends, so each test waits for the intro
 * before touching it. The picker test replaces the activity's content to exercise the picker
 * alone.
 */
package co.zalvotra.bible

import androidx.activity.compose.setContent
import androidx.compose.ui.test.assert
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Find scripture, the canonical reference picker and the verse of the day, run from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FinderTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Looked up on each access, so it follows the current activity. app throws until the model has
     * loaded, hence the waits before it is read.
     */
    private val state get() = ViewModelProvider(rule.activity)[BibleActivityModel::class.java]
    private val app get() = state.app!!

    /**
     * Waits up to 20 seconds for a node with the tag or, failing a tag, one whose text contains
     * text; the caller must give one of the two.
     */
    private fun waitFor(tag: String? = null, text: String? = null) = rule.waitUntil(20_000) {
        rule.onAllNodes(if (tag != null) hasTestTag(tag) else hasText(text!!, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openFinder() {
        // The intro is dismissed only while it is still up, so this helper works both at launch
        // and after a return from the Reader.
        if (state.intro) rule.onNodeWithTag("daily-intro").performClick()
        waitFor("home-finder")
        rule.onNodeWithTag("home-finder").performClick()
        waitFor("find-input")
    }

    private fun assertReaderAt(ref: Ref) {
        // Opening a reference changes screens asynchronously, so the screen is awaited before the
        // anchor is compared.
        rule.waitUntil(10_000) { app.screen == Screen.Reader }
        assertEquals(ref, app.anchor.ref)
    }

    /**
     * Replaces the field's text and sends the keyboard's IME action, not the submit button.
     */
    private fun find(text: String) {
        rule.onNodeWithTag("find-input").performTextReplacement(text)
        rule.onNodeWithTag("find-input").performImeAction()
    }

    @Test
    fun typedReferenceOpensTheReaderOrShowsWhyNot() {
        waitFor("daily-intro")
        openFinder()
        // Each error replaces the previous one. An unknown book shows the example hint, and a
        // chapter the book lacks shows the unavailable message in its place.
        find("xyz")
        rule.onNodeWithText("Enter a reference such as John 3:16.", substring = true).assertExists()
        find("John 30")
        rule.onNodeWithText("Enter a reference such as John 3:16.", substring = true).assertDoesNotExist()
        rule.onNodeWithText("This chapter is unavailable.", substring = true).assertExists()
        // A verse past the end reports the chapter's last verse, 36, the same size the catalog
        // gives John 3.
        find("John 3:99")
        waitFor(text = "This chapter ends at verse 36.")
        // A verse the translation omits names the next verse and offers a picker button for it.
        find("Acts 8:37")
        waitFor(text = "Verse 37 is omitted in WEB. Choose verse 38 below.")
        waitFor("find-verse-38")
        // Roman numerals are read here too, and this time the submit button sends the text.
        rule.onNodeWithTag("find-input").performTextReplacement("I John 2:1")
        rule.onNodeWithTag("find-submit").performClick()
        assertReaderAt(Ref("1JN", 2, 1))
    }

    @Test
    fun pickersAndRecentPillsOpenTheReader() {
        waitFor("daily-intro")
        openFinder()
        // The testament tab, then the book, chapter and verse tiles; the verse tile opens the
        // Reader.
        rule.onNodeWithText("New Testament").performClick()
        rule.onNodeWithTag("find-book-JHN").performClick()
        rule.onNodeWithTag("find-chapter-3").performClick()
        waitFor("find-verse-16")
        rule.onNodeWithTag("find-verse-16").performClick()
        assertReaderAt(Ref("JHN", 3, 16))
        // Back from the Reader returns to Home, where the Find control is opened again.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        openFinder()
        rule.onNodeWithText("Old Testament").performClick()
        rule.onNodeWithTag("find-book-RUT").performClick()
        // For a book, the picker also offers to open it whole, which lands on 1:1.
        rule.onNodeWithText("Open Ruth").performClick()
        assertReaderAt(Ref("RUT", 1, 1))
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        openFinder()
        // The recent pill left by the first visit to John 3:16 opens it again.
        rule.onNodeWithText("John 3:16").performClick()
        assertReaderAt(Ref("JHN", 3, 16))
    }

    @Test
    fun canonicalPickerHandsBackEachScope() {
        val chosen = mutableListOf<ReferenceInput>()
        val bookOnly = mutableStateOf(true)
        waitFor("daily-intro")
        // The activity's content is replaced by the picker alone. key() rebuilds the picker when
        // bookOnly changes, so the second phase starts again from John 3.
        rule.runOnUiThread {
            rule.activity.setContent {
                key(bookOnly.value) { CanonReferencePicker(app.catalog, ReferenceInput(Ref("JHN", 3, 1), ReferenceScope.Verse), bookOnly.value, dismiss = {}) { chosen += it } }
            }
        }
        // In book-only mode a book tap at once hands back ROM at Book scope.
        rule.onNodeWithTag("canonical-book-ROM").performClick()
        // In full mode, "Chapter 3" opens the chapter list. Chapter 4 with "Whole chapter" hands
        // back John 4 as verse 0 at Chapter scope, and verse 7 hands back John 4:7.
        bookOnly.value = false
        rule.onNodeWithText("Chapter 3").performClick()
        rule.onNodeWithTag("canonical-chapter-4").performClick()
        rule.onNodeWithText("Whole chapter").performClick()
        rule.onNodeWithTag("canonical-verse-7").performClick()
        assertEquals(listOf("ROM" to ReferenceScope.Book), chosen.take(1).map { it.ref.book to it.scope })
        assertEquals(listOf(ReferenceInput(Ref("JHN", 4, 0), ReferenceScope.Chapter), ReferenceInput(Ref("JHN", 4, 7), ReferenceScope.Verse)), chosen.drop(1))
    }

    @Test
    fun dailyPageShowsTodaysPassageAndOpensIt() {
        // The intro shows the span and translation once the day's selection is made (and cached).
        waitFor(text = "  ·  WEB")
        // Today's span is read back from dailySelections to build the labels the intro and Home
        // should show.
        val span = runBlocking { state.dailySelections.select(LocalDate.now()).span }
        rule.onNodeWithText("${span.label}  ·  WEB").assertExists()
        rule.onNodeWithTag("daily-intro").performClick()
        waitFor("home-daily")
        rule.onNode(hasTestTag("home-daily") and hasText(span.label, substring = true)).assertExists()
        rule.onNodeWithTag("home-daily").performScrollTo().performClick()
        waitFor("daily-scripture")
        // The daily page must show the first line of the span's first verse, taken from the
        // current translation's offline text.
        val first = app.catalog.offline(app.translation, span.start.book, span.start.chapter).at(span.start.verse)!!.text
        rule.onNodeWithTag("daily-scripture").assert(hasText(first.lineSequence().first().trim(), substring = true))
        rule.onNodeWithText("Read the passage").performClick()
        assertReaderAt(span.start)
    }
}
