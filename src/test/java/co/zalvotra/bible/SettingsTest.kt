/*
 * Checks settings, accent colours and backups through MainActivity, and also calls the backup
 * decoder, model restore and colour helpers directly. Each UI test starts with open, which clears
 * the view-model factory's static, saves preferences without intro or stars, and taps from Home
 * into one Settings group. Document pickers are answered by answer, which catches the intent the
 * page started and returns a file URI. readAndAnnotate sets a known state (John 3:16 read, one
 * note "Love") that the restore and erase tests check against the model and against LocalData
 * reloaded from storage. The lower tests share one Backup fixture.
 */
package co.zalvotra.bible

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.StringReader
import kotlin.math.max
import kotlin.math.min
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings and backups, run from MainActivity as a user would, and the rules beneath them. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * The rule launches nothing itself: the activity comes from ActivityScenario in open.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * This stays null until open runs, so close has nothing to close in tests that never launch.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private lateinit var activity: MainActivity
    /**
     * This is read through the view model on each use, so it follows the current activity, and the
     * !! throws if the app is not loaded yet.
     */
    private val app get() = ViewModelProvider(activity)[BibleActivityModel::class.java].app!!
    private val john316 = Ref("JHN", 3, 16)

    @After
    fun close() {
        scenario?.close()
    }

    /**
     * Starts the app without its intro and its star field (whose frame loop keeps Compose from
     * idling), and opens the Settings group [group] from Home.
     */
    private fun open(group: String) {
        // The view-model factory keeps the first test's Application in a static, which would
        // point this test's app at the first test's storage.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Saved before launch, so the first screen is Home with no intro.
        LocalData(context).use { it.settings(Preferences(intro = false, stars = false)) }
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        // Waits up to 20 s for Home, then taps through to the group, scrolling to it first.
        rule.waitUntil(20_000) { rule.onAllNodes(hasTestTag("home-settings")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("home-settings").performClick()
        rule.onNodeWithTag("settings-$group").performScrollTo().performClick()
    }

    private fun back() {
        // Back goes through the dispatcher as a system back would, then waits for the page to
        // settle.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /** Answers the document picker the page started with [uri], as the system's picker would. */
    private fun answer(action: String, uri: Uri) {
        // Waiting for idle first makes sure the tap has actually launched the picker.
        rule.waitForIdle()
        // Robolectric records the launch instead of showing a picker. Checking the action keeps an
        // export from being answered as a restore.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        // Returns RESULT_OK with the URI as its data, which is what the page's result handler
        // reads.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
    }

    private fun setSlider(tag: String, value: Float) {
        rule.onNodeWithTag(tag).performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
    }

    /**
     * Runs on the idle main thread. It marks John 3:16 read, which later asserts see as completion
     * 1, and saves one note.
     */
    private fun readAndAnnotate() = rule.runOnIdle {
        app.mark(listOf(john316), true)
        app.save(Annotation(Passage(john316), "Love"))
    }

    @Test
    fun aSettingIsAppliedAndSavedAndBackLeavesTheGroupThenThePage() {
        open("Appearance")
        rule.onNodeWithText("Traditional").performClick()
        // The slider values are stored rounded: 0.52 as 0.5, 30.3 as 30 and 1.62 as 1.6, as the
        // asserts below show.
        setSlider("setting-Motion scale", 0.52f)
        back()
        rule.onNodeWithTag("settings-Reading").performClick()
        setSlider("setting-Font size", 30.3f)
        setSlider("setting-Line spacing", 1.62f)
        val chosen = rule.runOnIdle { app.preferences }
        assertEquals(listOf("Traditional", 30), listOf(chosen.theme, chosen.fontSize))
        assertEquals(0.5f, chosen.motionScale, 0.001f)
        assertEquals(1.6f, chosen.lineSpace, 0.001f)
        // What the page saved equals what a fresh LocalData loads from storage.
        assertEquals(chosen, LocalData(context).use { it.load() }.preferences)
        // The first back leaves the group for the list of groups, and the second leaves Settings
        // for Home.
        back()
        rule.onNodeWithTag("settings-Appearance").assertExists()
        back()
        rule.onNodeWithText("The Holy Bible").assertExists()
    }

    @Test
    fun theAccentPickerChangesTheAccent() {
        open("Appearance")
        rule.onNodeWithTag("color-open-Accent").performScrollTo().performClick()
        // The preset rows stand one below another, so a tap reaches the chip it lands on.
        rule.onNodeWithContentDescription("CHKN green").performScrollTo().assertIsDisplayed()
        val last = rule.onNodeWithContentDescription("White").performScrollTo().assertIsDisplayed().getUnclippedBoundsInRoot()
        val first = rule.onNodeWithContentDescription("CHKN green").getUnclippedBoundsInRoot()
        // The last row's top is at or below the first row's bottom, so the rows do not overlap.
        assertTrue(last.top >= first.bottom)
        rule.onNodeWithContentDescription("Gold").performScrollTo().performClick()
        rule.onNodeWithTag("rgb-preview").assertTextEquals("RGB 218, 170, 70")
        rule.onNodeWithContentDescription("Royal blue").performScrollTo().performClick()
        rule.onNodeWithTag("rgb-preview").assertTextEquals("RGB 60, 101, 232")
        // A typed channel updates the preview and leaves the other channels as they were.
        rule.onNodeWithTag("rgb-value-Red").performTextReplacement("10")
        rule.onNodeWithTag("rgb-preview").assertTextEquals("RGB 10, 101, 232")
        setSlider("rgb-slider-Blue", 255f)
        // Channels 10, 101 and 255 print in hex as 0A, 65 and FF.
        rule.runOnIdle { assertEquals("#0A65FF", app.preferences.accent) }
        // 300 is no channel value, so the accent keeps its last valid colour.
        rule.onNodeWithTag("rgb-value-Green").performTextReplacement("300")
        rule.runOnIdle { assertEquals("#0A65FF", app.preferences.accent) }
        rule.onNodeWithTag("rgb-default").performScrollTo().performClick()
        // Default is the same colour Rgb.parse falls back to, Rgb(4, 232, 0).
        rule.runOnIdle { assertEquals("#04E800", app.preferences.accent) }
    }

    @Test
    fun aBackupExportedThenRestoredThroughThePickersBringsEverythingBack() {
        open("Data")
        readAndAnnotate()
        // The backup is exported with font size 30. After erasing, the size is set to 20, so a
        // restored 30 shows that preferences came back.
        rule.runOnIdle { app.change(app.preferences.copy(fontSize = 30)) }
        val file = File(context.cacheDir, "backup.json")
        val uri = Uri.fromFile(file)
        // Robolectric cannot close a file descriptor on this JVM without --add-opens java.io, so
        // the picked file is written through a plain stream to it.
        shadowOf(context.contentResolver).registerOutputStream(uri, file.outputStream())
        // The export writes to whatever URI the picker answers with.
        rule.onNodeWithTag("settings-export").performClick()
        answer(Intent.ACTION_CREATE_DOCUMENT, uri)
        rule.onNodeWithText("Backup saved.").assertExists()
        rule.mainClock.advanceTimeBy(10_000)
        rule.onNodeWithTag("settings-erase-all").performScrollTo().performClick()
        rule.onNodeWithTag("erase-confirm").performClick()
        // Erase all clears progress and notes; the font is then set to 20 so that the restore has
        // something to change.
        rule.runOnIdle {
            assertEquals(0f, app.completion(john316))
            assertTrue(app.annotations.isEmpty())
            app.change(app.preferences.copy(fontSize = 20))
        }
        rule.onNodeWithTag("settings-restore").performScrollTo().performClick()
        answer(Intent.ACTION_OPEN_DOCUMENT, uri)
        rule.runOnIdle {
            // Progress, notes and font size all come back from the file.
            assertEquals(1f, app.completion(john316))
            assertEquals(listOf("Love"), app.annotations.map { it.note })
            assertEquals(30, app.preferences.fontSize)
        }
        rule.onNodeWithText("Backup restored.").assertExists()
    }

    @Test
    fun badBackupsAreRefusedWithTheirMessageAndChangeNothing() {
        open("Data")
        readAndAnnotate()
        // This exports the current state as JSON, so each case below breaks exactly one part of a
        // backup that would otherwise restore.
        val good = JsonParser.parseString(rule.runOnIdle { app.data.export(app.backup()) }).asJsonObject
        mapOf<String, (JsonObject) -> Unit>(
            "This backup version is unsupported." to { it.addProperty("version", 2) },
            "The backup is incomplete." to { it.remove("recent") },
            "This file is not a valid backup." to { it.getAsJsonObject("preferences").addProperty("fontSize", 99) },
        ).forEach { (message, edit) ->
            val file = File(context.cacheDir, "bad.json").apply { writeText(good.deepCopy().also(edit).toString()) }
            // The same file is rewritten for each case and picked through the restore flow.
            rule.onNodeWithTag("settings-restore").performScrollTo().performClick()
            answer(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(file))
            rule.onNodeWithText(message).assertExists()
            rule.mainClock.advanceTimeBy(10_000)
            rule.runOnIdle {
                // Nothing has changed: the progress and the note are still there, and the font is
                // still 25.
                assertEquals(1f, app.completion(john316))
                assertEquals(listOf("Love"), app.annotations.map { it.note })
                assertEquals(25, app.preferences.fontSize)
            }
        }
    }

    @Test
    fun eraseAsksFirstAndErasesOnlyWhatItNames() {
        open("Data")
        readAndAnnotate()
        rule.onNodeWithTag("settings-erase-progress").performScrollTo().performClick()
        rule.onNodeWithText("Cancel").performClick()
        rule.runOnIdle { assertEquals(1f, app.completion(john316)) }
        rule.onNodeWithTag("settings-erase-progress").performScrollTo().performClick()
        rule.onNodeWithTag("erase-confirm").performClick()
        rule.runOnIdle {
            assertEquals(0f, app.completion(john316))
            assertEquals(1, app.annotations.size)
        }
        rule.onNodeWithTag("settings-erase-notes").performScrollTo().performClick()
        rule.onNodeWithTag("erase-confirm").performClick()
        val saved = LocalData(context).use { it.load() }
        assertTrue(saved.progress.isEmpty() && saved.annotations.isEmpty())
    }

    /**
     * A history entry used in the fixture below.
     */
    private val session = ReadingSession(1_000L, 60_000L, "WEB", Ref("JHN", 3, 16))
    /**
     * Fixture with every section filled in, shared by the decode and restore tests. Its annotation
     * passage starts at verse 16, which the range cases below break.
     */
    private val backup = Backup(
        preferences = Preferences(fontSize = 30, translation = "KJV"),
        anchor = Anchor(Ref("JHN", 3, 16), 0.5f),
        progress = mapOf("JHN.3.16" to 1f),
        annotations = listOf(Annotation(Passage(Ref("JHN", 3, 16), 18), "Love", 3, true, "God so loved", "WEB", 5L)),
        history = listOf(session),
        recent = listOf(Ref("PSA", 23, 1)),
    )

    @Test
    fun decodeChecksSizeVersionKeysAndEveryRange() {
        // No activity is needed here: the catalog and LocalData are used directly, and decode is
        // given the catalog to check references against.
        val catalog = ScriptureCatalog(context)
        LocalData(context).use { data ->
            val text = data.export(backup)
            // Exporting and then decoding gives back an equal Backup.
            assertEquals(backup, data.decode(StringReader(text), catalog))
            fun refused(message: String?, edit: (JsonObject) -> Unit) {
                val json = JsonParser.parseString(text).asJsonObject.also(edit).toString()
                val error = assertThrows(IllegalArgumentException::class.java) { data.decode(StringReader(json), catalog) }
                if (message != null) assertEquals(json, message, error.message)
            }
            // Input one character past 16,000,000 is refused with the size message.
            val huge = assertThrows(IllegalArgumentException::class.java) { data.decode(StringReader(" ".repeat(16_000_001)), catalog) }
            assertEquals("This backup exceeds 16 MB.", huge.message)
            refused("This backup version is unsupported.") { it.addProperty("version", 2) }
            // A missing version is treated as unsupported, the same as a wrong one.
            refused("This backup version is unsupported.") { it.remove("version") }
            // Each top-level key, whether absent or null, is refused as incomplete.
            listOf("preferences", "anchor", "progress", "annotations", "history", "recent").forEach { key ->
                refused("The backup is incomplete.") { it.remove(key) }
                refused("The backup is incomplete.") { it.add(key, JsonNull.INSTANCE) }
            }
            // For a key that holds an array, this steps into its first element, so a path can
            // reach the first annotation, history entry or category.
            fun JsonObject.at(key: String) = if (has(key) && get(key).isJsonArray) getAsJsonArray(key)[0].asJsonObject else getAsJsonObject(key)
            // Builds an edit that walks the path with at and replaces the last key with the value
            // converted to JSON by Gson.
            fun set(path: String, value: Any) = { o: JsonObject ->
                val keys = path.split('/')
                keys.dropLast(1).fold(o) { node, key -> node.at(key) }.add(keys.last(), Gson().toJsonTree(value))
            }
            // Each value below breaks one rule and must be refused, whatever the message. Examples
            // are an end of 15 before the start at 16, an end past verse 36, 21 recent entries, or
            // a 50,001-character note.
            listOf(
                "anchor/ref/book" to "XXX", "anchor/fraction" to 1.5, "progress/GEN.1.99" to 1, "progress/JHN.3.17" to 1.5,
                "annotations/passage/end" to 15, "annotations/passage/end" to 37, "annotations/category" to 4,
                "annotations/note" to "x".repeat(50_001), "annotations/snippet" to "x".repeat(2_001),
                "history/millis" to -1, "history/millis" to 86_400_001, "history/start" to 0, "history/ref/verse" to 99,
                "recent" to List(21) { Ref("PSA", 23, 1) }, "recent" to listOf(Ref("PSA", 151, 1)),
                "preferences/theme" to "Blue", "preferences/font" to "Arial", "preferences/accent" to "#04E80",
                "preferences/categories" to defaultCategories.take(3), "preferences/categories/name" to " ",
                "preferences/categories/name" to "x".repeat(41), "preferences/categories/description" to "x".repeat(161),
                "preferences/categories/color" to "red",
            ).forEach { (path, value) -> refused(null, set(path, value)) }
            // For each preference, one value below its range and one above it, each of which must
            // be refused.
            mapOf(
                "fontSize" to listOf(16, 43), "lineSpace" to listOf(1.1, 2.0), "margin" to listOf(13, 57),
                "starBrightness" to listOf(-0.1, 1.1), "starSpeed" to listOf(-0.1, 2.1), "motionScale" to listOf(-0.1, 1.1),
                "wpm" to listOf(39, 901), "readingWpm" to listOf(39, 901), "sensitivity" to listOf(0.4, 1.6),
                "idleMinutes" to listOf(0, 21), "introSeconds" to listOf(2, 16),
            ).forEach { (key, values) -> values.forEach { refused(null, set("preferences/$key", it)) } }
            val unknown = JsonParser.parseString(text).asJsonObject.also(set("preferences/translation", "XYZ")).toString()
            // An unknown translation code is not an error: decode replaces it with WEB.
            assertEquals("WEB", data.decode(StringReader(unknown), catalog).preferences.translation)
        }
    }

    @Test
    fun restoreReplacesAllData() {
        val catalog = ScriptureCatalog(context)
        LocalData(context).use { data ->
            val model = BibleModel(Scripture(context, catalog), data, data.load())
            model.mark(listOf(Ref("GEN", 1, 1)), true)
            model.save(Annotation(Passage(Ref("GEN", 1, 1)), "Old"))
            // The Genesis progress and note are replaced by the backup, not merged with it.
            model.restore(backup)
            assertEquals(0f, model.completion(Ref("GEN", 1, 1)))
            assertEquals(1f, model.completion(john316))
            assertEquals(listOf(backup.preferences, backup.anchor, backup.annotations, backup.history, backup.recent, false),
                listOf(model.preferences, model.anchor, model.annotations, model.history, model.recent, model.canUndoManual))
            // After the restore the store holds exactly the backup.
            assertEquals(backup, data.load())
        }
    }

    @Test
    fun rgbParsesAndPrintsHexAndChannelsStayInRange() {
        assertEquals(Rgb(10, 11, 12), Rgb.parse("#0A0B0C"))
        assertEquals(Rgb(255, 128, 0), Rgb.parse("#ff8000"))
        assertEquals("#FF8000", Rgb(255, 128, 0).hex)
        // Each malformed string falls back to Rgb(4, 232, 0) instead of failing.
        listOf("#12345", "1234567", "#GGGGGG", "").forEach { assertEquals(it, Rgb(4, 232, 0), Rgb.parse(it)) }
        assertEquals(Color(4, 232, 0), Rgb.parse("#04E800").color)
        // A channel is decimal text from 0 to 255; anything else gives null.
        assertEquals(listOf(0, 255), listOf("0", "255").map(::parseRgbChannel))
        listOf("256", "-1", "", "a1").forEach { assertNull(it, parseRgbChannel(it)) }
    }

    @Test
    fun accentsAreMadeReadableAndTakeAReadableForeground() {
        // This is the standard contrast ratio of two relative luminances, each offset by 0.05.
        fun contrast(a: Color, b: Color) = (max(a.luminance(), b.luminance()) + .05f) / (min(a.luminance(), b.luminance()) + .05f)
        assertEquals(Color.Black, accentForeground(Color.White))
        assertEquals(Color.White, accentForeground(Color.Black))
        // The bright green takes a black foreground.
        assertEquals(Color.Black, accentForeground(Color(0xFF04E800)))
        val green = Color(0xFF04E800)
        val dark = Color(0xFF19241C)
        // Green on the dark surface already has enough contrast, so it is returned unchanged.
        assertEquals(green, accessibleAccent(green, dark, true))
        val light = Color(0xFFE9E2D2)
        // On the light surface the green, and on the dark surface a very dark green, are adjusted
        // until their contrast falls between 4.5 and 4.7.
        listOf(accessibleAccent(green, light, false) to light, accessibleAccent(Color(0xFF102010), dark, true) to dark).forEach { (accent, surface) ->
            assertTrue(contrast(accent, surface) in 4.5f..4.7f)
        }
    }
}
