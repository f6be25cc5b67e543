/*
 * Hosts the app's top-level Compose UI. It tracks today's date, loads that day's daily selection
 * and shows it as an intro page until a timer or the user dismisses it, then crossfades between
 * screens above a bottom tab bar. Screen, message and progress drill-down live in BibleModel. The
 * intro flag and the time left on its timer live in BibleActivityModel. Back presses close the
 * intro first, then step out of progress drill-down, and otherwise fall through to app.back().
 */
package co.zalvotra.bible

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.time.LocalDate
import kotlinx.coroutines.delay

/**
 * Bottom-bar tabs in display order with their icons; this list also decides which screens count as
 * tabs.
 */
private val mainTabs = listOf(
  Screen.Home to Glyph.Home, Screen.Reader to Glyph.Book, Screen.Progress to Glyph.Grid, Screen.Library to Glyph.Bookmark)

@Composable
fun BibleApp(app: BibleModel, state: BibleActivityModel) {
  val colors = LocalBibleColors.current
  val lifecycle = LocalLifecycleOwner.current.lifecycle
  var date by remember { mutableStateOf(LocalDate.now()) }
  // Keyed on date, so a new day resets the selection to null until the effect below loads it.
  var daily by remember(date) { mutableStateOf<DailySelection?>(null) }
  LaunchedEffect(date) { daily = state.dailySelections.select(date) }
  // While resumed, the date is re-read every 15 seconds so that crossing midnight loads the new
  // day; setting an equal date does not restart the effects keyed on it.
  LaunchedEffect(lifecycle) {
    lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
      while (true) { date = LocalDate.now(); delay(15_000) }
    }
  }
  // Keyed on daily != null so the intro countdown starts only once the selection has loaded.
  // Pausing cancels the delay, and the finally block keeps the time left; for example, with 3000
  // ms remaining and a pause after 1200 ms, 1800 ms are left for the next resume.
  LaunchedEffect(lifecycle, state.intro, daily != null) {
    if (state.intro && daily != null) {
      lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        val started = SystemClock.elapsedRealtime()
        try {
          delay(state.introRemaining)
          state.intro = false
        } finally {
          // Keep whatever is left of the intro delay for the next resume.
          state.introRemaining = (state.introRemaining - (SystemClock.elapsedRealtime() - started)).coerceAtLeast(0L)
        }
      }
    }
  }
  val snackbarHostState = remember { SnackbarHostState() }
  LaunchedEffect(app.message) {
    val message = app.message ?: return@LaunchedEffect
    snackbarHostState.showSnackbar(message)
    // The message is cleared only if it was not replaced while showing, so a newer message is not
    // lost.
    if (app.message == message) app.message = null
  }
  // Not enabled on Home once the intro is gone, so back there goes to the system.
  BackHandler(enabled = state.intro || app.screen != Screen.Home) {
    when {
      state.intro -> state.intro = false
      // Progress drill-down unwinds one level per press, chapter before book.
      app.screen == Screen.Progress && app.progressChapter != null -> app.progressChapter = null
      app.screen == Screen.Progress && app.progressBook != null -> app.progressBook = null
      else -> app.back()
    }
  }
  Box(Modifier.fillMaxSize()) {
    StarField(Modifier.matchParentSize(), app.preferences, app.screen == Screen.Reader && !state.intro)
    Box(Modifier.fillMaxSize().safeDrawingPadding()) {
      // One 175 ms spec shared by the screen crossfade and the intro fade.
      val motion = motion<Float>(175)
      if (!state.intro) Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f)) {
          AnimatedContent(app.screen, transitionSpec = { fadeIn(motion) togetherWith fadeOut(motion) }, label = "screen") { screen ->
            when (screen) {
              Screen.Home -> HomePage(app, daily)
              Screen.Reader -> ReaderPage(app)
              Screen.Finder -> FinderPage(app)
              Screen.Progress -> ProgressPage(app)
              Screen.RecordProgress -> RecordProgressPage(app)
              Screen.Library -> LibraryPage(app)
              Screen.Settings -> SettingsPage(app)
              Screen.Daily -> DailyPage(app, daily, false, app::back)
            }
          }
        }
        // The bar is hidden on Reader even though Reader is a tab, and on every screen that is not
        // a tab.
        if (app.screen != Screen.Reader && app.screen in mainTabs.map { it.first }) BottomNav(app)
      }
      AnimatedVisibility(state.intro, enter = fadeIn(motion), exit = fadeOut(motion)) {
        DailyPage(app, daily, true) { state.intro = false }
      }
      // The bottom padding lifts the snackbar above the tab bar.
      SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).padding(bottom = 65.dp)) { data ->
        Snackbar(data, containerColor = colors.lifted, contentColor = colors.ink)
      }
    }
  }
}

@Composable private fun BottomNav(app: BibleModel) {
  val colors = LocalBibleColors.current
  Column(Modifier.fillMaxWidth().background(colors.bg)) {
    Hairline()
    Pane {
      Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        mainTabs.forEach { (screen, glyph) ->
          val label = if (screen == Screen.Reader) "Read" else screen.name
          NavigationBarItemCustom(label, glyph, selected = app.screen == screen, color = if (app.screen == screen) colors.accent else colors.faint,
            modifier = Modifier.weight(1f).testTag("tab-${screen.name}")) {
            // Tapping Progress always reopens it at the top level rather than a remembered book or
            // chapter.
            if (screen == Screen.Progress) {
              app.progressBook = null
              app.progressChapter = null
            }
            app.tab(screen)
          }
        }
      }
    }
  }
}
