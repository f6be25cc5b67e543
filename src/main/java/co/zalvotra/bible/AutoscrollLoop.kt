/*
 * Drives autoscroll as a frame loop. Each frame it takes the time since the previous frame and
 * asks SmoothScroll for a distance at the target velocity. It scrolls the list by the whole pixels
 * of that distance and carries the fraction over to the next frame. Around each scroll it credits
 * verses whose text is visible enough, each at most once per run. The loop ends when autoscrolling
 * is switched off, when the list reaches its end, or when the current chapter has a load error.
 */
package co.zalvotra.bible

import android.view.View
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import androidx.lifecycle.Lifecycle
import java.util.HashMap
import java.util.HashSet

// Scrolls the reader frame by frame while autoscroll is on and credits verses that come into view.
internal class AutoscrollLoop(
    private val app: BibleModel,
    private val reading: LazyListState,
    private val contentInset: Int,
    private val index: ReaderIndex,
    private val chapters: SnapshotStateMap<Pair<String, Int>, Loaded>,
    private val lifecycle: Lifecycle,
    private val playbackBlocked: State<Boolean>,
    private val view: View,
    private val toolbarPixels: Int,
    private val footerPixels: Int,
    private val measured: HashMap<Int, RowText>,
    private val blocked: State<Boolean>,
    private val toolbar: MutableState<Boolean>,
    private val livePrefs: State<Preferences>,
    private val linePixels: State<Float>,
    private val targetVelocity: State<Float>,
) {

    /**
     * Must run in a coroutine that has a frame clock, since withFrameNanos suspends until the next
     * frame; it returns once app.autoscrolling turns false.
     */
    suspend fun run() {
        try {
            val scroll = SmoothScroll()
            // Refs already credited during this call to run, so each verse is reported only once
            // per run.
            val marked = HashSet<Ref>()
            var lastFrameNanos = 0L
            // Sub-pixel remainder kept between frames; for example, 0.4 px per frame adds up to
            // 1.2 after three frames, which scrolls 1 px and keeps 0.2.
            var pending = 0f

            while (app.autoscrolling) {
                val nowNanos = withFrameNanos { it }
                // Frame delta in seconds, capped at 70 ms
                val dt = if (lastFrameNanos == 0L) 0f else ((nowNanos - lastFrameNanos).coerceIn(0, 70_000_000L)) / 1_000_000_000f

                if (!playbackBlocked.value && app.autoscrolling && !reading.isScrollInProgress) {
                    // Crediting before the move counts verses that are already on screen when the
                    // loop starts.
                    creditVisibleVerses(
                        view, reading, toolbarPixels, footerPixels, measured, marked,
                        app, blocked, toolbar, livePrefs, linePixels
                    )
                    // The first frame has dt 0, so it only records its timestamp.
                    if (dt > 0f) {
                            val layout = reading.layoutInfo
                            val top = layout.viewportStartOffset + contentInset
                            // The current row is the first item whose bottom edge lies below the
                            // inset top.
                            val mostlyInView = layout.visibleItemsInfo.firstOrNull { item ->
                                item.offset + item.size > top
                            }
                            val itemIndex = mostlyInView?.index
                            // Stops and shows the toolbar when no row qualifies, when the item
                            // index lies beyond the reader's rows, or when the list cannot scroll
                            // further.
                            if (itemIndex == null || itemIndex >= index.rows.size || !reading.canScrollForward) {
                                app.stopAutoscroll()
                                toolbar.value = true
                            } else {
                                val row = index.rows[itemIndex]
                                val loaded = chapters[row.book to row.chapter]
                                // A chapter that failed to load halts autoscroll, while one with
                                // null content waits without scrolling.
                                if (loaded?.error != null) {
                                    app.stopAutoscroll()
                                    toolbar.value = true
                                } else {
                                    val content = loaded?.content
                                    if (content != null) {
                                        pending += scroll.advance(targetVelocity.value, dt)
                                        // Only whole pixels are scrolled; the fraction stays in
                                        // pending.
                                        val whole = pending.toInt()
                                        pending -= whole
                                        if (whole > 0) {
                                            reading.scrollBy(whole.toFloat())
                                            lastFrameNanos = nowNanos
                                            creditVisibleVerses(
                                                view, reading, toolbarPixels, footerPixels, measured, marked,
                                                app, blocked, toolbar, livePrefs, linePixels
                                            )
                                        }
                                    }
                                }
                            }
                        }
                }
                lastFrameNanos = nowNanos
            }
        } finally {
            // If the coroutine ends while the screen is no longer resumed, for example when it is
            // cancelled on leaving the screen, autoscroll is switched off and the toolbar is
            // shown.
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                app.stopAutoscroll()
                toolbar.value = true
            }
        }
    }

    /**
     * Marks a verse read once enough of its text is visible between the toolbar and the footer;
     * does nothing while blocked or when the window lacks focus.
     */
    private fun creditVisibleVerses(
        view: View,
        state: LazyListState,
        toolbarPixels: Int,
        footerPixels: Int,
        measured: HashMap<Int, RowText>,
        marked: HashSet<Ref>,
        app: BibleModel,
        blocked: State<Boolean>,
        toolbar: MutableState<Boolean>,
        livePrefs: State<Preferences>,
        linePixels: State<Float>,
    ) {
        if (blocked.value || !view.hasWindowFocus()) return
        val layout = state.layoutInfo
        // The toolbar covers the top only while it is shown or while auto-hide is off.
        val topCover = if (toolbar.value || !livePrefs.value.autoHide) toolbarPixels else 0
        val top = layout.viewportStartOffset + topCover
        val bottom = layout.viewportEndOffset - footerPixels
        for (item in layout.visibleItemsInfo) {
            // Rows with no entry in measured are skipped.
            val row = measured[item.index] ?: continue
            if (row.verse.ref in marked) continue
            val visible = visibleTextPixels(row, item.offset, item.size, top, bottom)
            // For example, a 30 px row with 48 px lines needs 30 visible pixels, while a 200 px
            // row needs 48.
            val needed = minOf(row.height.toFloat(), linePixels.value)
            if (visible >= needed) {
                marked += row.verse.ref
                app.readByAutoscroll(row.verse)
            }
        }
    }
}
