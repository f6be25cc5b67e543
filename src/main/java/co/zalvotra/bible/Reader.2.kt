package co.zalvotra.bible

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.collectLatest
import kotlin.math.roundToInt

// Body of the reader screen: remembered reading state, the effects that keep the
// list in step with the saved anchor, and the pane, toolbar, footer and sheets.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ScriptureReader(app: BibleModel, index: ReaderIndex, code: String) {
    val colors = LocalBibleColors.current
    val preferences = app.preferences
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val view = LocalView.current
    val density = LocalDensity.current
    val provider = remember(code) { app.scripture.provider(code) }
    val chapters = remember { mutableStateMapOf<Pair<String, Int>, Loaded>() }
    val measured = remember { HashMap<Int, RowText>() }
    // Falls back to the chapter's row (verse 0) when the exact verse has no row, then to the first
    // row.
    val startIndex = remember(index) { index.positions[app.anchor.ref] ?: index.positions[app.anchor.ref.copy(verse = 0)] ?: 0 }
    val reading = rememberLazyListState(startIndex)
    val containerSize = LocalWindowInfo.current.containerSize
    val screenHeight = with(density) { containerSize.height.toDp() }
    var panel by remember { mutableStateOf(null as ReaderPanel?) }
    var choosing by remember { mutableStateOf(false) }
    var annotating by remember { mutableStateOf(null as Passage?) }
    var annotationEdit by remember(annotating) { mutableStateOf(annotating) }
    val autoscrolling = app.autoscrolling
    var selecting by remember { mutableStateOf(false) }
    var toolbar by remember { mutableStateOf(true) }
    var positioning by remember { mutableStateOf(true) }
    var lastInteraction by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Scroll events before this time are not counted as user interaction, so the initial
    // positioning scroll does not hide the toolbar.
    var skipUntil by remember { mutableLongStateOf(lastInteraction + 1100) }
    var reloads by remember { mutableIntStateOf(0) }
    val overlay = panel != null || choosing || annotating != null
    val livePrefs by rememberUpdatedState(preferences)
    // These are wrapped in rememberUpdatedState so the long-running effects below read current
    // values without being restarted.
    val blocked by rememberUpdatedState(overlay || positioning)
    // Only the Controls panel pauses autoscroll; other panels block interaction handling but let
    // playback continue.
    val playbackBlocked by rememberUpdatedState(panel == ReaderPanel.Controls || choosing || annotating != null || positioning)
    val liveSkip by rememberUpdatedState(skipUntil)
    val fade = motion<Float>(170)
    val contentInset = with(density) { 70.dp.roundToPx() }
    val targetVelocity by rememberUpdatedState(scrollCalibration(app, code, containerSize.width, preferences).pixelsPerSecond(preferences.wpm))
    val linePixels by rememberUpdatedState(with(density) { preferences.fontSize.sp.toPx() })
    val toolbarPixels = with(density) { 60.dp.roundToPx() }
    val footerPixels = with(density) { 49.dp.roundToPx() }

    // Scroll to the saved anchor, falling back to the nearest verse this edition has.
    LaunchedEffect(app.targetVersion, containerSize, reloads) {
        // Set before any scrolling so the interaction collector ignores the scrolls this effect
        // makes.
        positioning = true
        lastInteraction = SystemClock.elapsedRealtime()
        // Scrolls within 1200 ms of this point are treated as programmatic, not as the reader's
        // own.
        skipUntil = lastInteraction + 1200
        try {
            val anchor = app.anchor
            val loaded = ensure(chapters, provider, anchor.ref.book, anchor.ref.chapter)
            val verse = loaded.content?.at(anchor.ref.verse)
            val ref = (verse ?: loaded.content?.nearest(anchor.ref.verse))?.ref ?: anchor.ref
            // The saved fraction only applies to the exact verse; a substituted verse opens at its
            // top.
            val fraction = if (verse != null && ref == anchor.ref) anchor.fraction else 0f
            var row = index.positions[ref.copy(verse = 0)] ?: 0
            // A chapter's first verse opens on its heading row unless headings are off.
            if (loaded.error == null && (ref.verse != 1 || fraction != 0f || !preferences.headings)) {
                index.positions[ref]?.let { row = it }
            }
            reading.scrollToItem(row)
            if (fraction > 0f) {
                // Wait one frame so the target row is laid out and its height is known.
                withFrameNanos { }
                // If the row is not laid out, size is 0 and the offset below becomes 0.
                val size = reading.layoutInfo.visibleItemsInfo.firstOrNull { it.index == row }?.size ?: 0
                // The offset is clamped to size - 1 so it stays inside the row. For example, size
                // 200 and fraction 0.5 give 100; fraction 1.0 gives 199.
                reading.scrollToItem(row, (size * fraction).roundToInt().coerceAtMost((size - 1).coerceAtLeast(0)))
            }
            if (loaded.content != null) {
                // The mapped anchor is reported only when content loaded, so a failed load leaves
                // the saved anchor alone.
                app.mapped(Anchor(ref, fraction))
                if (ref != anchor.ref) {
                    app.message = if (verse != null) {
                        "This edition combines ${anchor.ref.label} with ${ref.label}."
                    } else {
                        "This edition omits ${anchor.ref.label}. Opened ${ref.label}."
                    }
                }
            }
        } finally {
            // Runs on cancellation too, so a restarted or aborted effect never leaves interaction
            // handling blocked.
            positioning = false
        }
    }

    // Load the chapters of the rows currently on screen.
    LaunchedEffect(index, reloads) {
        snapshotFlow {
            reading.layoutInfo.visibleItemsInfo
                .mapNotNull { index.rows.getOrNull(it.index) }
                .map { it.book to it.chapter }
                .distinct()
        }.collectLatest { visible ->
            for ((book, chapter) in visible) ensure(chapters, provider, book, chapter)
        }
    }

    LaunchedEffect(lifecycle, index) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            snapshotFlow { reading.isScrollInProgress }.collect { scrolling ->
                if (!scrolling || positioning || blocked) return@collect
                if (SystemClock.elapsedRealtime() < liveSkip) return@collect
                lastInteraction = SystemClock.elapsedRealtime()
                // Any user scroll counts as interaction and hides the toolbar when auto-hide is
                // on.
                if (livePrefs.autoHide) toolbar = false
            }
        }
    }

    LaunchedEffect(lifecycle, autoscrolling) {
        if (autoscrolling) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                view.keepScreenOn = true
                try {
                    var previous = 0L
                    while (true) {
                        withFrameNanos { now ->
                            if (previous != 0L && !playbackBlocked) {
                                // Converts nanoseconds to seconds. For example, 120 px/s over a
                                // 16,666,667 ns frame moves about 2 px.
                                reading.dispatchRawDelta(targetVelocity * (now - previous) / 1_000_000_000f)
                            }
                            // Updated even while blocked, so resuming does not apply the whole
                            // paused interval at once.
                            previous = now
                        }
                    }
                } finally {
                    // Clears the flag whenever the screen leaves RESUMED or autoscroll turns off.
                    view.keepScreenOn = false
                }
            }
        }
    }

    BackHandler(enabled = overlay) {
        // Back closes the topmost overlay first: the annotation, then the panel, then the chooser.
        when {
            annotating != null -> annotating = null
            panel != null -> panel = null
            else -> choosing = false
        }
    }

    Box(modifier = Modifier.fillMaxSize().testTag("reader")) {
        Pane(Modifier.fillMaxSize()) {
            LazyColumn(state = reading, modifier = Modifier.fillMaxSize()) {
                items(index.rows.size) { row ->
                    Text(index.rows[row].label)
                }
            }
        }
        AnimatedVisibility(
            visible = toolbar || !preferences.autoHide,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = slideInVertically(motion<IntOffset>(180)) { -it } + fadeIn(fade),
            exit = slideOutVertically(motion<IntOffset>(180)) { -it } + fadeOut(fade),
        ) {
            Row(Modifier.fillMaxWidth()) {
                TextButton(onClick = { choosing = true }) { Text(app.anchor.ref.label) }
                TextButton(onClick = { panel = ReaderPanel.Controls }) { Text(code) }
            }
        }
        // This handle only appears when auto-hide has hidden the toolbar, giving a tap target to
        // bring it back.
        if (!toolbar && preferences.autoHide) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .height(38.dp)
                    .accessible("Show reader controls")
                    .clickable {
                        toolbar = true
                        lastInteraction = SystemClock.elapsedRealtime()
                    },
                contentAlignment = Alignment.TopCenter,
            ) {
                Box(
                    Modifier
                        .padding(top = 9.dp)
                        .size(32.dp, 4.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(colors.faint)
                )
            }
        }
        ReaderFooter(
            Modifier.align(Alignment.BottomCenter),
            autoscrolling,
            {
                if (app.autoscrolling) app.stopAutoscroll() else app.startAutoscroll()
                if (preferences.autoHide) toolbar = false
            },
            {
                // Autoscroll is stopped outright rather than only paused, so it stays off after
                // the annotation sheet closes.
                app.stopAutoscroll()
                annotating = Passage(app.anchor.ref)
            },
        )
    }

    // Copied to a local so the delegated property can be smart-cast to non-null.
    val current = panel
    if (current != null) {
        ModalBottomSheet(onDismissRequest = { panel = null }) {
            Pane {
                Text(current.toString())
            }
        }
    }
    val passage = annotating
    if (passage != null) {
        AnnotationSheet(app, passage, code, { annotationEdit = it }, { annotating = null })
    }
}
