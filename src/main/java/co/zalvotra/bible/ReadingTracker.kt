/*
 * Polls the reader's list every 250 ms while the reader screen is showing this translation and no
 * positioning is under way, and turns what it sees into toolbar visibility, the saved reading
 * anchor, autoscroll time and per-verse reading credit. Scroll movement is inferred by comparing
 * item offsets with those from the previous tick. The loop carries state between ticks: the last
 * tick time, the last scroll time, the last flush time and the previous visible offsets. Progress
 * is flushed every 2.5 s and once more when the coroutine ends.
 */
package co.zalvotra.bible

import android.os.SystemClock
import android.view.View
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.absoluteValue
import kotlin.math.roundToInt

/**
 * Quiet time after the last scroll before the toolbars are brought back.
 */
internal const val ToolbarAutoHideDelayMillis = 1500L

/**
 * Width of the window after that delay in which the toolbars are forced back on.
 */
internal const val ToolbarAutoHideAnimationMillis = 400L

/**
 * Per-tick offset change, in pixels, above which a scroll hides the toolbars.
 */
internal const val AutoHideScrollThreshold = 18

internal const val TimeTrackingIntervalMillis = 250L

internal const val ProgressFlushIntervalMillis = 2500L

/**
 * Anchor fraction changes at or below this are not reported, so tiny drifts do not call moved.
 */
internal const val VisibleFractionDebounce = 0.007f

/** Centre of the credit band, as a fraction of the view height from its top. */
private const val BandFraction = 0.31f

/** Distance falloff is floored so credit never zeroes, just quiets. */
private const val CreditFalloffFloor = 0.08f

/**
 * Accrues reading time and progress from what is on screen: dwell credit for
 * the verses in view, autoscroll time, auto-hide of the toolbars, scroll-rate
 * observation, and periodic flushes.
 */
internal class ReadingTracker(
    private val app: BibleModel,
    private val code: String,
    private val reading: LazyListState,
    private val contentInset: Int,
    private val density: Density,
    private val view: View,
    private val toolbarPixels: Int,
    private val footerPixels: Int,
    private val positioning: MutableState<Boolean>,
    private val blocked: State<Boolean>,
    private val lastInteraction: MutableLongState,
    private val livePrefs: State<Preferences>,
    private val toolbar: MutableState<Boolean>,
    private val measured: HashMap<Int, RowText>,
    private val linePixels: State<Float>,
    private val liveSkip: State<Long>,
) {
    /** Polls the list every [TimeTrackingIntervalMillis] until cancelled; flushes progress on the way out. */
    suspend operator fun invoke() {
        // Elapsed realtime is used so that dt is not affected by wall-clock changes.
        var lastTick = SystemClock.elapsedRealtime()
        var uiDeadline = lastTick
        var lastFlush = lastTick
        var lastVisible = emptyMap<Int, Int>()
        try {
            while (true) {
                delay(TimeTrackingIntervalMillis)
                val now = SystemClock.elapsedRealtime()
                val dt = now - lastTick
                lastTick = now
                val active = app.screen == Screen.Reader && app.translation == code &&
                    !positioning.value
                if (active) {
                    val scroll = reading.layoutInfo
                    val visibles = scroll.visibleItemsInfo
                    val viewportStart = scroll.viewportStartOffset + contentInset
                    val viewportEnd = scroll.viewportEndOffset

                    // ── Auto-hide ──────────────────────────────────────────────────
                    // A scroll of more than a few pixels between ticks hides the
                    // toolbars; only gestures count as interaction. Once scrolling
                    // has been quiet for a moment the toolbars come back.
                    val visible = visibles.associate { it.index to it.offset }
                    // Delta comes from the first item visible in both this tick and the last, e.g.
                    // item 7 moving from offset 120 to 95 gives 25, which exceeds 18 and hides the
                    // toolbars.
                    var delta: Int? = null
                    for (v in visibles) {
                        val was = lastVisible[v.index]
                        if (was != null) { delta = (v.offset - was).absoluteValue; break }
                    }
                    // If items were visible last tick but none are still visible, the view jumped;
                    // this counts as scrolling, but with delta null the toolbars are not hidden.
                    val scrolled = (delta != null && delta > 1) || (lastVisible.isNotEmpty() && delta == null)
                    val autoScrolling = app.autoscrolling
                    if (scrolled) {
                        if (!autoScrolling && !blocked.value) lastInteraction.longValue = now
                        if (livePrefs.value.autoHide && delta != null &&
                            delta > AutoHideScrollThreshold && !autoScrolling && !blocked.value) {
                            toolbar.value = false
                        }
                        // Any scroll, including autoscroll, restarts the quiet timer used below.
                        uiDeadline = now
                    }
                    if (livePrefs.value.autoHide && !autoScrolling && !blocked.value) {
                        val quiet = now - uiDeadline
                        // With a quiet span of 1600 ms the toolbars are shown; at 2000 ms nothing
                        // is forced, so a later hide by the user is not undone on every quiet
                        // tick.
                        if (quiet > ToolbarAutoHideDelayMillis &&
                            quiet < ToolbarAutoHideDelayMillis + ToolbarAutoHideAnimationMillis) {
                            toolbar.value = true
                        }
                    }
                    // Clearing the offsets while blocked means the first tick afterwards cannot
                    // count as a scroll.
                    lastVisible = if (blocked.value) emptyMap() else visible

                    // ── Visible fraction update ────────────────────────────────────
                    visibles.firstOrNull { it.offset + it.size > viewportStart && measured[it.index] != null }
                        ?.let { first ->
                            val rec = measured[first.index] ?: return@let
                            // Fraction of the first row scrolled above the viewport start: start
                            // 100, row offset 40, size 300 gives 0.2; capped below 1.
                            val frac = ((viewportStart - first.offset).toFloat() / first.size.coerceAtLeast(1))
                                .coerceIn(0f, 0.995f)
                            if (app.anchor.ref != rec.verse.ref ||
                                (app.anchor.fraction - frac).absoluteValue > VisibleFractionDebounce) {
                                app.moved(Anchor(rec.verse.ref, frac))
                            }
                        }

                    // Interaction within idleMinutes counts as recent; idleMinutes 2 allows 120000
                    // ms.
                    val recentlyActive = now - lastInteraction.longValue < livePrefs.value.idleMinutes * 60_000L
                    // Steady needs a measured delta of at most 40 dp per tick, so jumps and flings
                    // earn no credit.
                    val steadyScroll = delta != null && delta.toFloat() <= with(density) { 40.dp.toPx() }
                    if (autoScrolling && !blocked.value && !reading.isScrollInProgress &&
                        view.hasWindowFocus()) {
                        // What's below the toolbars.
                        val rectTop = scroll.viewportStartOffset +
                            if (toolbar.value || !livePrefs.value.autoHide) toolbarPixels else 0
                        val rectBottom = viewportEnd - footerPixels
                        // Autoscroll time counts only if some row shows at least one full line, or
                        // its whole text if shorter, between the toolbars and the footer.
                        val sawFullLine = visibles.any { v ->
                            val text = measured[v.index]
                            text != null && visibleTextPixels(text, v.offset, v.size, rectTop, rectBottom) >=
                                minOf(text.height.toFloat(), linePixels.value)
                        }
                        if (sawFullLine) app.recordAutoscrollTime(dt)
                    }

                    // ── Credit (only when eligible) ───────────────────────────────
                    // Exposure is weighted by distance from a band about a third of
                    // the way down the view.
                    if (!autoScrolling && !blocked.value && livePrefs.value.tracking &&
                        steadyScroll && recentlyActive && now >= liveSkip.value &&
                            view.hasWindowFocus()) {
                        // With the toolbars shown the content inset is skipped; hidden, the area
                        // starts at the raw viewport top. The bottom 42 dp are left out.
                        val rectTop = if (!toolbar.value) scroll.viewportStartOffset else viewportStart
                        val rectBottom = viewportEnd - with(density) { 42.dp.toPx() }.roundToInt()
                        val height = (rectBottom - rectTop).coerceAtLeast(1)
                        val bandCenter = rectTop + BandFraction * height
                        val exposures = ArrayList<Exposure>()
                        for (v in visibles) {
                            val text = measured[v.index] ?: continue
                            // Text bounds in viewport coordinates: the text ends text.bottom
                            // pixels above the row's bottom edge.
                            val bottom = (v.offset + v.size) - text.bottom
                            val top = bottom - text.height
                            val visible = visibleTextPixels(text, v.offset, v.size, rectTop, rectBottom)
                            val mid = (top + bottom) / 2f
                            // With height 1000 a text whose middle is 400 px from the band centre
                            // gets 1 - 400/800 = 0.5; far texts are floored at 0.08.
                            val falloff = (1f - (mid - bandCenter).absoluteValue / (height * 0.8f))
                                .coerceIn(CreditFalloffFloor, 1f)
                            exposures.add(Exposure(text.verse.ref, text.verse.words,
                                visible / text.height.coerceAtLeast(1), falloff))
                        }
                        val credit = readingCredits(
                            exposures, dt.toFloat(), livePrefs.value.readingWpm,
                            livePrefs.value.sensitivity, true)
                        val blocks = visibles.mapNotNull { measured[it.index]?.verse }
                        val byRef = blocks.associateBy { it.ref }
                        // A credited block passes its credit to every verse it spans.
                        val perVerse = buildMap<Ref, Float> {
                            for ((key, value) in credit) {
                                // A block covering several verses passes its credit to each of
                                // them; if it is not on screen, only its own verse is credited.
                                val end = byRef[key]?.end ?: key.verse
                                for (verse in key.verse..end) {
                                    put(key.copy(verse = verse), value)
                                }
                            }
                        }
                        app.credit(perVerse, dt)
                    }
                    // ── Periodic flush ────────────────────────────────────────────
                    if (now - lastFlush >= ProgressFlushIntervalMillis) {
                        // Reaching here means the reader is active, so flushes happen only while
                        // active and at exit.
                        app.flush()
                        lastFlush = now
                        lastTick = now
                    }
                } else {
                    // Empty offsets make the first active tick after a pause count as no scroll.
                    lastVisible = emptyMap()
                }
            }
        } finally {
            // Runs on cancellation too, so progress since the last periodic flush is saved.
            app.flush()
        }
    }
}
