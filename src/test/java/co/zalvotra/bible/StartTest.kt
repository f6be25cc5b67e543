/*
 * Resolves the launcher activity from the package manager, launches it through ActivityScenario,
 * then steps through Compose semantics waits in order before rendering the root to a PNG.
 */
package co.zalvotra.bible

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as Android does, from the manifest's launcher intent, and lets it load: the daily
 * intro shows, a tap dismisses it and Home remains. What the screen shows is saved to
 * target/start.png (the README's run command).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartTest {
    /**
     * An empty rule creates no activity of its own; it attaches to whatever ActivityScenario
     * launches below.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun opensToHomeThroughTheIntro() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // single() fails the test if no launcher activity, or more than one, matches the package.
        val activity = context.packageManager.queryIntentActivities(launcher, 0).single().activityInfo
        assertEquals(MainActivity::class.java.name, activity.name)
        // use closes the scenario afterwards, tearing the activity down.
        ActivityScenario.launch<MainActivity>(launcher.setClassName(context, activity.name)).use {
            // onAllNodes(...).fetchSemanticsNodes() returns empty rather than failing while the
            // intro is not yet composed, so waitUntil keeps polling until the intro appears or 20
            // seconds pass.
            rule.waitUntil(20_000) { rule.onAllNodes(hasTestTag("daily-intro")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(hasTestTag("daily-intro")).performClick()
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("The Holy Bible")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(hasTestTag("continue-reading")).assertExists()
            // With substring matching, any node whose text contains the reference counts.
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("Genesis 1:1", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            // Rendering to pixels relies on the native graphics mode set on the class.
            val shot = rule.onRoot().captureToImage().asAndroidBitmap()
            // The relative path resolves against the test's working directory, and PNG ignores the
            // quality value.
            File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
