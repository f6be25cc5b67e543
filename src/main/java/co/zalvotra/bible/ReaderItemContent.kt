/*
 * Draws one reader row picked by position in the index, looking up that row's book and chapter in
 * a shared snapshot map of loaded chapters. Verse zero gives a heading, plus the load error and a
 * retry button when loading failed. A verse row draws its verse once the chapter holds a verse
 * with exactly that reference, and otherwise draws a placeholder while the chapter is absent.
 * Drawn verses record their measured text under the row index until they leave composition, and a
 * tap opens the toolbar with that verse selected.
 */
package co.zalvotra.bible

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** One row of the reader list: a chapter heading, a verse, or a loading placeholder. */
internal class ReaderItemContent(
    private val index: ReaderIndex,
    private val chapters: SnapshotStateMap<Pair<String, Int>, Loaded>,
    private val app: BibleModel,
    private val preferences: Preferences,
    private val measured: HashMap<Int, RowText>,
    private val code: String,
    private val colors: BibleColors,
    private val retry: MutableIntState,
    private val selectionPreview: MutableState<Passage?>,
    private val playbackGesture: MutableState<Boolean>,
    private val toolbar: MutableState<Boolean>,
    private val selected: MutableState<Passage?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val ref = index.rows[i]
        val chapter = chapters.get(Pair(ref.book, ref.chapter))
        if (ref.verse == 0) {
            ChapterHeading(
                app, ref, preferences.headings
            )
            val error = chapter?.error
            if (error != null) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = 24.dp, vertical = 12.dp
                        ), horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = error,
                        color = colors.muted,
                        textAlign = TextAlign.Center
                    )
                    // Removing the map entry makes this chapter look unloaded again, so its verse
                    // rows fall back to placeholders; the retry counter is also incremented by
                    // one.
                    TextButton(onClick = {
                        chapters.remove(Pair(ref.book, ref.chapter))
                        retry.intValue = retry.intValue + 1
                    }) {
                        Text("Retry")
                    }
                }
            }
        } else {
            val verse = chapter?.content?.at(ref.verse)
            // The lookup result is kept only when its reference equals this row's, so a mismatched
            // verse is never drawn in this row.
            val shown = if (verse?.ref == ref) verse else null
            if (shown == null) {
                // A loaded chapter with no matching verse leaves the row empty; placeholders
                // appear only while the chapter is missing from the map.
                if (chapter == null) {
                    // Only the first verse of an unloaded chapter shows a spinner, so one spinner
                    // appears per chapter and later rows are 30dp blanks.
                    if (ref.verse == 1) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(
                                    all = 24.dp
                                ), horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp))
                        }
                    } else {
                        Spacer(
                            modifier = Modifier.height(30.dp)
                        )
                    }
                }
            } else {
                // Forget this row's measured layout once it leaves the composition.
                DisposableEffect(i) {
                    onDispose {
                        measured.remove(i)
                    }
                }
                // The layout callback stores the verse, its layout height and the given offset
                // under row i, replacing that row's earlier entry on each new layout.
                ScriptureVerse(
                    shown,
                    preferences,
                    code,
                    app.annotations,
                    selectionPreview.value,
                    { layout, offset ->
                        measured.put(i, RowText(shown, layout.size.height, offset))
                    },
                    {
                        // Taps are ignored during a playback gesture or autoscroll.
                        if (!playbackGesture.value && !app.autoscrolling) {
                            toolbar.value = true
                            // The selection runs from the verse's reference to its end.
                            selected.value = Passage(shown.ref, shown.end)
                        }
                    }
                )
            }
        }
    }
}
