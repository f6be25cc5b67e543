/*
 * Drives MainActivity under Robolectric to check the Reader end to end, and also calls the credit,
 * visibility, speed and easing functions directly. Each UI test goes through start. It writes
 * preferences and an anchor to LocalData before launch, waits for the activity's BibleModel, opens
 * the reference and waits for that verse's row. Every scenario that start or a test launches is
 * kept in scenarios so that closeActivities can close it afterwards. Nodes are found by test tags
 * such as verse-<key>, scripture-scroll and reader-*, and results are read back from the model
 * (completion, coverage, anchor, history) rather than from pixels.
 */
package co.zalvotra.bible

import androidx.activity.compose.setContent
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

/** The Reader run from MainActivity: text, translations, reading credit, autoscroll, panels; and the rules beneath. */
@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    /**
     * The rule launches nothing itself: the activities come from ActivityScenario, and the rule
     * only gives access to their Compose tree and main clock.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * This is a getter, so each use asks ApplicationProvider for the current test's Application.
     */
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    // An activity left open would go on writing to the next test's storage.
    @After
    fun closeActivities() = scenarios.forEach { it.close() }

    /** Starts MainActivity on the Reader at [ref] (no intro, no star field, the toolbar kept in view) and returns its model. */
    private fun start(ref: Ref, prefs: Preferences = Preferences()): Pair<ActivityScenario<MainActivity>, BibleModel> {
        // Whatever [prefs] asks, the intro, the star field and auto-hide are turned off, and
        // openReader makes the app start on the Reader.
        val settings = prefs.copy(intro = false, stars = false, openReader = true, autoHide = false)
        // The settings and anchor are written and the store is closed before launch, so the
        // activity finds them on its first load.
        LocalData(context).apply {
            settings(settings)
            remember(Anchor(ref))
            close()
        }
        val scenario = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }
        var app: BibleModel? = null
        // The model's app can still be null after the activity exists, so the view model is polled
        // for up to 60 s until it is set.
        rule.waitUntil(60_000) {
            scenario.onActivity { app = ViewModelProvider(it)[BibleActivityModel::class.java].app }
            app != null
        }
        // The settings are applied to the live model too, and the ref is then opened on it
        // directly.
        app!!.change(settings)
        app!!.open(ref)
        // The first start builds the translation's index from the catalog, which takes a while.
        waitFor("verse-${ref.key}", 60_000)
        return scenario to app!!
    }

    /**
     * Returns as soon as any node carries [tag]; waitUntil throws if none does within [millis].
     */
    private fun waitFor(tag: String, millis: Long = 10_000) =
        rule.waitUntil(millis) { rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Matches substrings across all nodes, so a phrase inside a longer verse counts, and returns
     * false instead of failing.
     */
    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun readerShowsTheChapterLoadsOnAndKeepsItsPlace() {
        val (scenario, app) = start(Ref("JHN", 3, 1))
        rule.onNodeWithText("Chapter 3").assertExists()
        assertTrue(shows("named Nicodemus"))
        // positions maps a Ref to its row index in the list, so the scroll lands on chapter 4's
        // first verse without searching for it.
        val next = app.catalog.index("WEB").positions.getValue(Ref("JHN", 4, 1))
        rule.onNodeWithTag("scripture-scroll").performScrollToIndex(next)
        waitFor("verse-JHN.4.1")
        // The anchor follows the scroll, and it is what the next launch reads.
        rule.waitUntil(10_000) { app.anchor.ref == Ref("JHN", 4, 1) }
        scenario.close()
        // A restart opens where reading left off.
        scenarios += ActivityScenario.launch(MainActivity::class.java)
        waitFor("verse-JHN.4.1", 30_000)
        assertTrue(shows("John 4:1"))
    }

    @Test
    fun translationMenuSwitchesTheText() {
        start(Ref("JHN", 3, 16))
        assertTrue(shows("gave his one and only Son"))
        // Opens the translation menu, then taps the item tagged with the given code.
        fun pick(code: String) {
            rule.onNodeWithTag("reader-translation").performClick()
            rule.onNodeWithTag("translation-$code").performClick()
        }
        pick("KJV")
        rule.waitUntil(10_000) { shows("gave his only begotten Son") }
        // The menu button now shows the chosen code.
        rule.onNodeWithTag("reader-translation").assertExists().assert(hasText("KJV"))
        // ASV has no text here: its chapters show their headings alone.
        pick("ASV")
        rule.waitUntil(10_000) { shows("Chapter 3") && !shows("only begotten") }
        // No row exists for the verse at all, rather than an empty one.
        assertTrue(rule.onAllNodes(hasTestTag("verse-JHN.3.16")).fetchSemanticsNodes().isEmpty())
        pick("WEB")
        rule.waitUntil(10_000) { shows("gave his one and only Son") }
    }

    @Test
    fun dwellOnAVerseCreditsItAndRecordsASession() {
        val (_, app) = start(Ref("JHN", 3, 16))
        val verse = Ref("JHN", 3, 16)
        // The tracker reads the system clock; it moves as the frames do.
        repeat(240) {
            if (app.completion(verse) < 0.5f) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(250))
                rule.mainClock.advanceTimeBy(250)
            }
        }
        assertTrue(app.completion(verse) >= 0.5f)
        // The chapter's coverage rises from one verse's credit, while verse 36, far below 3:16,
        // earns nothing.
        assertTrue(app.coverage("JHN", 3) > 0f)
        assertEquals(0f, app.completion(Ref("JHN", 3, 36)))
        assertNotNull(app.session)
        // Going Home ends the session, and the session is then added to history.
        rule.onNodeWithTag("reader-home").performClick()
        rule.waitUntil(10_000) { app.history.isNotEmpty() }
        assertEquals(verse.book, app.history.first().ref.book)
        // Progress is stored under the verse's key, for example JHN.3.16.
        assertTrue(app.data.load().progress.getValue(verse.key) >= 0.5f)
    }

    @Test
    fun autoscrollCreditsWhatItShowsPausesOnTouchAndStops() {
        // At 900 wpm verse 14 is credited well within the loop, and resumeOnRelease makes the lift
        // below restart the scroll.
        val (_, app) = start(Ref("JHN", 3, 1), Preferences(wpm = 900, resumeOnRelease = true))
        // The loop asks for every frame; the test moves the clock itself.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithTag("reader-autoscroll").performClick()
        assertTrue(app.autoscrolling)
        // This advances up to 60 s of frames in 250 ms steps, stopping once verse 14 is fully
        // credited.
        repeat(240) { if (app.completion(Ref("JHN", 3, 14)) < 1f) rule.mainClock.advanceTimeBy(250) }
        // Every verse from 1 to 14 that scrolled past is fully credited, with none skipped.
        assertEquals(List(14) { 1f }, (1..14).map { app.completion(Ref("JHN", 3, it)) })
        assertEquals(0f, app.completion(Ref("JHN", 3, 36)))
        val list = rule.onNodeWithTag("scripture-scroll")
        // A finger held down on the list pauses the scroll, and lifting it resumes only because
        // resumeOnRelease is set.
        list.performTouchInput { down(center) }
        assertFalse(app.autoscrolling)
        list.performTouchInput { up() }
        assertTrue(app.autoscrolling)
        rule.onNodeWithTag("reader-autoscroll").performClick()
        assertFalse(app.autoscrolling)
        // A second after the stop, the button's description is back to the play state.
        rule.mainClock.advanceTimeBy(1000)
        rule.onNodeWithTag("reader-autoscroll").assert(hasContentDescription("Play autoscroll"))
    }

    @Test
    fun controlsPanelChangesTheTextAndATapOpensTheAnnotationSheet() {
        val (scenario, app) = start(Ref("JHN", 3, 1))
        val verse = rule.onNodeWithTag("verse-JHN.3.1")
        // This is the row's height before the font change, compared again after the panel closes.
        val before = verse.fetchSemanticsNode().boundsInRoot.height
        rule.onNodeWithTag("reader-controls").performClick()
        waitFor("setting-Font size")
        // SetProgress moves the slider as a drag would, and the preference keeps 40 as an integer.
        rule.onNodeWithTag("setting-Font size").performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
        assertEquals(40, app.preferences.fontSize)
        // The tracking row sits lower in the panel, so it is scrolled into view before the tap.
        rule.onNodeWithTag("reader-tracking").performScrollTo().performClick()
        waitFor("setting-Reading speed")
        // Back closes the panel, and the test then waits until no reader-panel node remains.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("reader-panel")).fetchSemanticsNodes().isEmpty() }
        waitFor("verse-JHN.3.1")
        // A larger font makes the same verse's row taller.
        assertTrue(rule.onNodeWithTag("verse-JHN.3.1").fetchSemanticsNode().boundsInRoot.height > before)
        rule.onNodeWithTag("verse-JHN.3.1").performClick()
        waitFor("annotation-note")
        // Tapping a verse selects it and opens the sheet with its note field.
        assertTrue(rule.onNodeWithTag("verse-JHN.3.1").fetchSemanticsNode().config[SemanticsProperties.Selected])
    }

    @Test
    fun chapterCacheLoadsTrimsAndRetriesAFailedChapter() {
        val (scenario, app) = start(Ref("JHN", 3, 1))
        // This is the same index the Reader uses, so ensure and the item content resolve the same
        // rows.
        val index = app.catalog.index("WEB")
        var fail = false
        var loads = 0
        // The provider counts every load and, while fail is set, throws instead of returning the
        // offline text.
        val provider = object : TranslationProvider {
            override val translation = offlineTranslations.first()
            override suspend fun load(book: String, chapter: Int): ChapterContent {
                loads++
                if (fail) throw IOException("No connection")
                return app.catalog.offline("WEB", book, chapter)
            }
        }
        // Past 12 chapters the cache drops the farthest (other books first) down to 10, keeping
        // those in view, the next one and the anchored chapter.
        val chapters = mutableStateMapOf<Pair<String, Int>, Loaded>()
        // GEN 1 and JHN 1 to 12 make 13 chapters, and the call with JHN 12 in view loads JHN 13,
        // giving 14. Trimming to 10 keeps JHN 3, the anchored chapter from start, and JHN 5 to 13
        // around 12, so GEN 1 and JHN 1, 2 and 4 are dropped.
        runBlocking {
            chapters.ensure(provider, "GEN", 1)
            for (chapter in 1..12) chapters.ensure(provider, "JHN", chapter)
            EnsureLoadedChapters(index, chapters, app, provider)(listOf("JHN" to 12))
        }
        assertEquals((listOf(3) + (5..13)).map { "JHN" to it }.toSet(), chapters.keys)
        // A failure is cached with its message, shown under the heading with Retry, which drops it.
        fail = true
        runBlocking { repeat(2) { chapters.ensure(provider, "JHN", 14) } }
        // There were 14 earlier loads plus one more; the second ensure finds the cached failure
        // and does not call the provider again.
        assertEquals(15, loads)
        assertEquals("No connection", chapters.getValue("JHN" to 14).error)
        val retry = mutableIntStateOf(0)
        // Verse 0 of chapter 14 addresses the chapter's heading row, where the error is shown.
        val row = index.positions.getValue(Ref("JHN", 14, 0))
        scenario.onActivity {
            // That one row is rendered alone in a bare LazyColumn, so the test sees only the
            // failed chapter's heading.
            it.setContent {
                LazyColumn {
                    item {
                        ReaderItemContent(
                            index, chapters, app, app.preferences, HashMap(), "WEB", LocalBibleColors.current, retry,
                            mutableStateOf(null), mutableStateOf(false), mutableStateOf(true), mutableStateOf(null),
                        )(this, row)
                    }
                }
            }
        }
        rule.onNodeWithText("No connection").assertExists()
        rule.onNodeWithText("Retry").performClick()
        // The tap is counted in the state passed to ReaderItemContent.
        assertEquals(1, retry.intValue)
        fail = false
        // With the failure gone, ensure reaches the provider again and now gets the chapter's
        // text.
        runBlocking { chapters.ensure(provider, "JHN", 14) }
        assertEquals("Jesus", chapters.getValue("JHN" to 14).content!!.at(6)!!.text.substringBefore(" "))
    }

    @Test
    fun creditVisibilityAndSpeedRules() {
        // Credit splits the tick by visible share times focus over each verse's estimated time;
        // rows under 15% visible, ineligible ticks and ticks outside 1..1000 ms earn nothing.
        val a = Exposure(Ref("JHN", 3, 16), 10, 1f, 1f)
        // b is 10% visible, under the 15% floor, so it gets no entry.
        val b = Exposure(Ref("JHN", 3, 17), 10, 0.1f, 1f)
        val c = Exposure(Ref("JHN", 3, 18), 10, 0.5f, 1f)
        val credit = readingCredits(listOf(a, b, c), 1000f, 200, 1f, true)
        assertEquals(setOf(a.ref, c.ref), credit.keys)
        // a and c weigh 1 and 0.5, so a gets 1000 ms × 1/1.5 over 3000 ms, the time 10 words take
        // at 200 wpm: about 0.222.
        assertEquals(1000f / 1.5f / 3000f, credit.getValue(a.ref), 1e-5f)
        // c is half as visible, so it gets half the credit.
        assertEquals(credit.getValue(a.ref) / 2, credit.getValue(c.ref), 1e-5f)
        // A fourth argument of 2 doubles the credit of the lone verse, to 2000/3000.
        assertEquals(2000f / 3000f, readingCredits(listOf(a), 1000f, 200, 2f, true).getValue(a.ref), 1e-5f)
        // Passing false makes the tick ineligible; the next two ticks, 0 and 1500 ms, fall outside
        // 1..1000.
        assertTrue(readingCredits(listOf(a), 1000f, 200, 1f, false).isEmpty())
        assertTrue(readingCredits(listOf(a), 0f, 200, 1f, true).isEmpty())
        assertTrue(readingCredits(listOf(a), 1500f, 200, 1f, true).isEmpty())
        // Text 40 px tall whose bottom sits 20 px above its row's bottom at 150: 90..130.
        val text = RowText(Verse(Ref("JHN", 3, 16), 16, "For God", "", ""), 40, 20f)
        // The row spans 100 to 150, and a viewport of 0..120 clips the text's 90..130 to 90..120,
        // which is 30 px.
        assertEquals(30f, visibleTextPixels(text, 100, 50, 0, 120), 0f)
        assertEquals(40f, visibleTextPixels(text, 100, 50, 0, 500), 0f)
        // A viewport starting at 200 lies entirely below the text, so nothing is visible.
        assertEquals(0f, visibleTextPixels(text, 100, 50, 200, 500), 0f)
        // Speed: height per word times words per minute, the rate held within 40..900.
        assertEquals(16f, ScrollCalibration(300, 1200f).pixelsPerSecond(240), 1e-4f)
        // 5000 wpm gives the same speed as 900, the top of the range.
        assertEquals(ScrollCalibration(300, 1200f).pixelsPerSecond(900), ScrollCalibration(300, 1200f).pixelsPerSecond(5000), 0f)
        // With zero words counted, 120 wpm (2 words a second) still gives 20 px/s, which is 10 px
        // a word.
        assertEquals(20f, ScrollCalibration(0, 10f).pixelsPerSecond(120), 1e-4f)
        // Smooth scroll starts at its target and eases toward a new one with a 0.18 s time constant.
        val smooth = SmoothScroll()
        // The first call starts at 100, and the returned step is that value times the elapsed
        // time: 100 × 0.5 = 50.
        assertEquals(50f, smooth.advance(100f, 0.5f), 1e-4f)
        // After one time constant of easing toward 0 the value is 100·e⁻¹ ≈ 36.8, so the step over
        // 0.18 s is about 6.62.
        assertEquals(100f * kotlin.math.exp(-1f) * 0.18f, smooth.advance(0f, 0.18f), 1e-3f)
    }
}
