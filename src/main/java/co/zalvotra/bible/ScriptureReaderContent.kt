/*
 * Builds the scrolling scripture reader as a LazyColumn with one item per entry in index.rows,
 * followed by a trailing spacer item. Each row is drawn by ReaderItemContent, which gets the
 * shared state holders (selection, toolbar, playback gesture, loaded chapters and the retry
 * counter), so rows and the surrounding screen read and write the same state. Taps on the list go
 * to a TapPauseHandler attached through pointerInput.
 */
package co.zalvotra.bible

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import java.util.HashMap

internal class ScriptureReaderContent(
    private val app: BibleModel,
    private val livePrefs: State<Preferences>,
    private val blocked: State<Boolean>,
    private val reading: LazyListState,
    private val index: ReaderIndex,
    private val preferences: Preferences,
    private val colors: BibleColors,
    private val measured: HashMap<Int, RowText>,
    private val code: String,
    private val selectionPreview: MutableState<Passage?>,
    private val viewportHeight: Float,
    private val lastInteraction: MutableLongState,
    private val playbackGesture: MutableState<Boolean>,
    private val toolbar: MutableState<Boolean>,
    private val chapters: SnapshotStateMap<Pair<String, Int>, Loaded>,
    private val retry: MutableIntState,
    private val selected: MutableState<Passage?>
) {
    @Composable
    fun Content() {
        // The handler is rebuilt only when app, livePrefs or blocked changes; the other state
        // holders it captures come from the composition that last built it.
        val tap = remember(
            app,
            livePrefs,
            blocked
        ) { TapPauseHandler(app, lastInteraction, playbackGesture, livePrefs, toolbar, blocked) }
        // Caching the builder lambda hands LazyColumn the same content on each recomposition
        // unless a listed key changes; chapters, retry, playbackGesture, toolbar and selected are
        // captured but are not keys.
        val content: LazyListScope.() -> Unit = remember(
            index,
            app,
            preferences,
            colors,
            measured,
            code,
            selectionPreview,
            viewportHeight
        ) {
            {
                // LazyColumn requires unique keys, so no two rows may share a key, and none may
                // equal the spacer's key "end".
                items(
                    count = index.rows.size,
                    key = { index.rows[it].key }
                ) {
                    // ReaderItemContent returns a function that is called with this item scope and
                    // the row position it.
                    ReaderItemContent(
                        index = index,
                        chapters = chapters,
                        app = app,
                        preferences = preferences,
                        measured = measured,
                        code = code,
                        colors = colors,
                        retry = retry,
                        selectionPreview = selectionPreview,
                        playbackGesture = playbackGesture,
                        toolbar = toolbar,
                        selected = selected
                    )(this, it)
                }
                item("end") {
                    // The spacer's height is taken from viewportHeight.
                    ReaderSpacerItem(viewportHeight)(this)
                }
            }
        }
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .testTag("scripture-scroll")
                .pointerInput(Unit, tap),
            state = reading,
            contentPadding = PaddingValues(top = 70.dp, bottom = 48.dp),
            content = content
        )
    }
}
