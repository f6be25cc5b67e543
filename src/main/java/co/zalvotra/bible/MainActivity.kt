/*
 * Hosts the Compose UI over a view-model-held state whose `app` may still be null. The theme uses
 * that app's preferences, or default `Preferences()` until it exists. After each composition a
 * side effect matches the system bar icon shade to the theme and sets or clears the keep-screen-on
 * flag. The body shows the app when present, otherwise the error text, otherwise a spinner. On
 * stop, the app is told to leave the reader.
 */
package co.zalvotra.bible

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat

class MainActivity : ComponentActivity() {
    private val state by viewModels<BibleActivityModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            val app = state.app
            val prefs = app?.preferences ?: Preferences()
            BibleTheme(prefs) {
                val colors = LocalBibleColors.current
                val view = LocalView.current
                // The screen stays awake only on the Reader screen, when either the preference is
                // set or autoscrolling is active; any other screen yields false.
                val awake = app != null && app.screen == Screen.Reader && (prefs.awake || app.autoscrolling)
                // The flag is set or cleared on every composition, so moving off the reader clears
                // it again.
                SideEffect {
                    val insets = WindowCompat.getInsetsController(window, view)
                    // Light bars mean dark icons, chosen when the theme is not dark.
                    insets.isAppearanceLightStatusBars = !colors.dark
                    insets.isAppearanceLightNavigationBars = !colors.dark
                    if (awake) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    } else {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                }
                Box(
                    Modifier.fillMaxSize().background(colors.bg),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // A loaded app takes precedence over an error, and the spinner shows only when
                    // both are null.
                    if (app != null) {
                        BibleApp(app, state)
                    } else if (state.error != null) {
                        Text(state.error ?: "", Modifier.align(Alignment.Center).padding(28.dp), color = colors.ink)
                    } else {
                        CircularProgressIndicator(Modifier.align(Alignment.Center))
                    }
                }
            }
        }
    }

    override fun onStop() {
        // This runs before `super.onStop()` and does nothing while `app` is still null.
        state.app?.leaveReader()
        super.onStop()
    }
}
