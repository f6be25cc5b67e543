/*
 * Adapts ReaderToolbar for use inside an AnimatedVisibility block, mapping its menu and settings
 * callbacks onto two shared MutableStates: the translations-menu flag and the open ReaderPanel.
 */
package co.zalvotra.bible

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ScriptureToolbarContent(
    private val app: BibleModel,
    private val code: String,
    private val translations: MutableState<Boolean>,
    private val panel: MutableState<ReaderPanel?>
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        val showTranslations = translations.value
        // Both callbacks are remembered without keys, so ReaderToolbar gets the same lambda
        // instances on every recomposition.
        val onTranslationsChange: (Boolean) -> Unit = remember { { translations.value = it } }
        val controls: () -> Unit = remember { { panel.value = ReaderPanel.Controls } }
        ReaderToolbar(
            app = app,
            code = code,
            menu = showTranslations,
            showMenu = onTranslationsChange,
            settings = controls
        )
    }
}
