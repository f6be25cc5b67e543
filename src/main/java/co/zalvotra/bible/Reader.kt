/*
 * Renders the scripture reading screen in Compose. ReaderPage builds a ReaderIndex for the active
 * translation on the IO dispatcher and hands it to ScriptureReader once it is ready.
 * ScriptureReader owns the lazy list state, a cache of loaded chapters, and MutableState holders
 * that its effects, ReadingTracker and AutoscrollLoop all read and write. Those effects scroll to
 * the saved anchor, load the chapters of visible rows, hide the toolbar on user scrolls and drive
 * autoscroll while the lifecycle is resumed. ScriptureVerse draws each verse with italic and
 * highlight spans, and the toolbar, footer and bottom sheets sit on top of the list.
 */
package co.zalvotra.bible

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext

/**
 * Any name other than the two listed falls back to scriptureSerif, including unknown or empty
 * names.
 */
internal fun readerFont(name: String) = when (name) {
    "Sans Serif" -> FontFamily.SansSerif
    "Noto Serif" -> FontFamily.Serif
    else -> scriptureSerif
}

@Composable
internal fun scrollCalibration(
    model: BibleModel,
    translation: String,
    viewportWidth: Int,
    preferences: Preferences,
): ScrollCalibration {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val baseTextStyle = LocalTextStyle.current
    // Samples the first 12 verses of John 1 to measure how text wraps with the current settings.
    val sample = remember(model.catalog, translation) {
        // take(12) returns fewer verses when the chapter is shorter. The sample is reloaded only
        // when the catalog or translation changes.
        model.catalog.offline(translation, "JHN", 1).verses.take(12)
    }
    return remember(
        measurer,
        viewportWidth,
        density,
        baseTextStyle,
        sample,
        preferences.font,
        preferences.fontSize,
        preferences.lineSpace,
        preferences.margin,
        preferences.bold,
        preferences.verseNumbers,
    ) {
        // Verse numbers get the same two-space suffix that ScriptureVerse renders, so the sample
        // wraps like real rows.
        val text = sample.joinToString("\n") { verse ->
            if (preferences.verseNumbers) "${verse.number}  ${verse.text}" else verse.text
        }
        // Mirrors the reader's column: the viewport is capped at 720dp, then the margin is
        // subtracted on both sides, with a floor of 36 pixels. For example, a 1080px viewport at
        // density 3 stays at 1080px, and a 20dp margin (60px) leaves 960px.
        val contentWidth = (
            viewportWidth.coerceAtMost(with(density) { 720.dp.roundToPx() }) -
                with(density) { preferences.margin.dp.roundToPx() } * 2
            ).coerceAtLeast(36)
        val measured = measurer.measure(
            text = AnnotatedString(text),
            style = baseTextStyle.copy(
                fontSize = preferences.fontSize.sp,
                fontWeight = if (preferences.bold) FontWeight.SemiBold else FontWeight.Normal,
                fontFamily = readerFont(preferences.font),
                lineHeight = (preferences.fontSize * preferences.lineSpace).sp,
            ),
            constraints = Constraints(maxWidth = contentWidth),
        )
        // Matches the 9dp bottom padding that ScriptureVerse gives non-poetry verses.
        val spacingPerVerse = with(density) { 9.dp.toPx() }
        // Total words paired with total height, where height is the text height plus one spacing
        // gap for each sampled verse.
        ScrollCalibration(
            sample.sumOf { it.words },
            measured.size.height + sample.size * spacingPerVerse,
        )
    }
}

/**
 * Shows a small spinner until the index for the current translation is ready, then shows the
 * reader.
 */
@Composable
fun ReaderPage(app: BibleModel) {
    // The index is rebuilt off the main thread whenever the translation changes.
    key(app.translation) {
        val translation = app.translation
        // produceState starts at null and is keyed by the translation. The surrounding key() also
        // discards all remembered state of ScriptureReader on a switch, so the list position,
        // chapter cache and overlays start fresh for the new edition.
        val index by produceState<ReaderIndex?>(null, translation) {
            value = withContext(Dispatchers.IO) {
                app.catalog.index(translation)
            }
        }
        val loadedIndex = index
        if (loadedIndex == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(28.dp))
            }
        } else {
            ScriptureReader(app, loadedIndex, translation)
        }
    }
}

// Body of the reader screen: remembered reading state, the effects that keep the
// list in step with the saved anchor, and the pane, toolbar, footer and sheets.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ScriptureReader(app: BibleModel, index: ReaderIndex, code: String) {
    val colors = LocalBibleColors.current
    val preferences = app.preferences
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val view = LocalView.current
    val density = LocalDensity.current
    // One provider per translation code; the chapter loads below go through it.
    val provider = remember(code) { app.scripture.provider(code) }
    // Snapshot map of chapters keyed by (book, chapter), filled by ensure. Because it is snapshot
    // state, each load or cached failure recomposes the rows that read it.
    val chapters = remember { mutableStateMapOf<Pair<String, Int>, Loaded>() }
    // Plain HashMap of row text layouts keyed by list index, passed to the content, tracker and
    // autoscroll loop. Writes to it never trigger recomposition.
    val measured = remember { HashMap<Int, RowText>() }
    // Opens on the anchor verse's row, else on its chapter heading row (verse 0), else on row 0.
    // It is computed once per index, so the positioning effect below refines it.
    val startIndex = remember(index) { index.positions[app.anchor.ref] ?: index.positions[app.anchor.ref.copy(verse = 0)] ?: 0 }
    val reading = rememberLazyListState(startIndex)
    val containerSize = LocalWindowInfo.current.containerSize
    val screenHeight = with(density) { containerSize.height.toDp() }
    // The holders are passed to the list, toolbar, tracker and autoscroll loop; the delegates
    // below read and write the same states.
    val panelState = remember { mutableStateOf<ReaderPanel?>(null) }
    var panel by panelState
    val choosingState = remember { mutableStateOf(false) }
    var choosing by choosingState
    val annotatingState = remember { mutableStateOf<Passage?>(null) }
    var annotating by annotatingState
    // Reset to the current annotation passage whenever annotating changes; the sheet's preview
    // callback then overwrites it while the user adjusts the selection.
    val selectionPreview = remember(annotating) { mutableStateOf(annotating) }
    val autoscrolling = app.autoscrolling
    // Set while a touch that began during autoscroll is down, so the tap does not open a verse.
    val playbackGesture = remember { mutableStateOf(false) }
    val toolbarState = remember { mutableStateOf(true) }
    var toolbar by toolbarState
    val positioningState = remember { mutableStateOf(true) }
    var positioning by positioningState
    val lastInteractionState = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    var lastInteraction by lastInteractionState
    // Scroll events before this time are treated as programmatic. The first 1100 ms after creation
    // therefore never count as user scrolling.
    var skipUntil by remember { mutableLongStateOf(lastInteraction + 1100) }
    val reloadsState = remember { mutableIntStateOf(0) }
    val reloads by reloadsState
    // True while any sheet, the chooser or the annotation sheet is open; it also enables the
    // BackHandler.
    val overlay = panel != null || choosing || annotating != null
    val livePrefs = rememberUpdatedState(preferences)
    // Updated-state wrappers let long-running effects read the latest values without restarting.
    // blocked includes positioning, so tracking pauses during programmatic jumps.
    val blocked = rememberUpdatedState(overlay || positioning)
    // Unlike blocked, this ignores the Reading panel. Autoscroll keeps playing while that panel is
    // open and pauses only for Controls, the chooser, annotation or positioning.
    val playbackBlocked = rememberUpdatedState(panel == ReaderPanel.Controls || choosing || annotating != null || positioning)
    val liveSkip = rememberUpdatedState(skipUntil)
    val fade = motion<Float>(170)
    val contentInset = with(density) { 70.dp.roundToPx() }
    // Recomputed on every recomposition from the calibration and the wpm preference. The running
    // autoscroll loop reads this state, so speed changes apply without restarting it.
    val targetVelocity = rememberUpdatedState(scrollCalibration(app, code, containerSize.width, preferences).pixelsPerSecond(preferences.wpm))
    // Font size in pixels, roughly the height of one line of text.
    val linePixels = rememberUpdatedState(with(density) { preferences.fontSize.sp.toPx() })
    // These pixel heights match the 60dp toolbar row and the 49dp footer row drawn below.
    val toolbarPixels = with(density) { 60.dp.roundToPx() }
    val footerPixels = with(density) { 49.dp.roundToPx() }

    // Scroll to the saved anchor, falling back to the nearest verse this edition has.
    LaunchedEffect(app.targetVersion, containerSize, reloads) {
        // Reruns when app.targetVersion, the window size or reloads changes. Setting positioning
        // first stops the tracker and user-scroll handler from reacting to the jump; the finally
        // resets it even on cancellation.
        positioning = true
        lastInteraction = SystemClock.elapsedRealtime()
        // Scroll events from the jumps below fall inside this 1200 ms window and are not taken as
        // user scrolling.
        skipUntil = lastInteraction + 1200
        try {
            val anchor = app.anchor
            // Returns the cached entry if present. A failed load comes back with content null and
            // an error set.
            val loaded = chapters.ensure(provider, anchor.ref.book, anchor.ref.chapter)
            val verse = loaded.content?.at(anchor.ref.verse)
            // Uses the exact verse, then the nearest one the loaded content has, then the anchor
            // as it stands, for example when the load failed.
            val ref = (verse ?: loaded.content?.nearest(anchor.ref.verse))?.ref ?: anchor.ref
            // The in-row fraction is kept only for an exact match. If at(5) returns a combined
            // verse whose ref is verse 4, ref differs from the anchor, so the row opens at its
            // top.
            val fraction = if (verse != null && ref == anchor.ref) anchor.fraction else 0f
            // Defaults to the chapter's heading row, or to row 0 if the index has no such row.
            var row = index.positions[ref.copy(verse = 0)] ?: 0
            // A chapter's first verse opens on its heading row unless headings are off.
            if (loaded.error == null && (ref.verse != 1 || fraction != 0f || !preferences.headings)) {
                // Reached only when the load succeeded. An errored chapter stays on its heading
                // row, and a verse missing from the index also leaves the heading row.
                index.positions[ref]?.let { row = it }
            }
            reading.scrollToItem(row)
            if (fraction > 0f) {
                // Wait one frame so the target row is laid out and its height is known.
                withFrameNanos { }
                val size = reading.layoutInfo.visibleItemsInfo.firstOrNull { it.index == row }?.size ?: 0
                // The offset is size × fraction, capped at size−1 and floored at 0. With a 200px
                // row, fraction 0.5 gives 100 and fraction 1.0 gives 199, so the target row stays
                // first visible. If the row is not found among the visible items, size is 0 and
                // the offset is 0.
                reading.scrollToItem(row, (size * fraction).roundToInt().coerceAtMost((size - 1).coerceAtLeast(0)))
            }
            if (loaded.content != null) {
                // The resolved anchor is reported only when content exists, so a failed load
                // leaves the saved anchor untouched.
                app.mapped(Anchor(ref, fraction))
                if (ref != anchor.ref) {
                    // A found verse with a different ref means the edition merged verses. A
                    // nearest-verse fallback means the verse is absent.
                    app.message = if (verse != null) {
                        "This edition combines ${anchor.ref.label} with ${ref.label}."
                    } else {
                        "This edition omits ${anchor.ref.label}. Opened ${ref.label}."
                    }
                }
            }
        } finally {
            positioning = false
        }
    }

    // Load the chapters of the rows currently on screen.
    LaunchedEffect(index, reloads) {
        // Emits the distinct (book, chapter) pairs of the visible rows whenever the layout
        // changes; getOrNull drops indices beyond the row list. collectLatest cancels an
        // unfinished load batch as soon as the visible set changes.
        snapshotFlow {
            reading.layoutInfo.visibleItemsInfo
                .mapNotNull { index.rows.getOrNull(it.index) }
                .map { it.book to it.chapter }
                .distinct()
        }.collectLatest { visible ->
            EnsureLoadedChapters(index, chapters, app, provider)(visible)
        }
    }

    // While resumed, each scroll start that comes after the skip window, with no positioning or
    // overlay, counts as user interaction and hides the toolbar when auto-hide is on. Collection
    // stops on pause and restarts on resume.
    LaunchedEffect(lifecycle, index) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // snapshotFlow emits only on changes, so this sees the start and end of each scroll,
            // not every frame.
            snapshotFlow { reading.isScrollInProgress }.collect { scrolling ->
                if (!scrolling || positioning || blocked.value) return@collect
                if (SystemClock.elapsedRealtime() < liveSkip.value) return@collect
                lastInteraction = SystemClock.elapsedRealtime()
                if (livePrefs.value.autoHide) toolbar = false
            }
        }
    }

    // Credits the verses in view by dwell time, records reading time, hides and brings back the
    // toolbar, publishes the anchor and flushes progress while the screen is resumed.
    LaunchedEffect(lifecycle, index) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // repeatOnLifecycle cancels the tracker when the screen leaves RESUMED and starts a
            // new one on return.
            ReadingTracker(
                app, code, reading, contentInset, density, view, toolbarPixels, footerPixels, positioningState,
                blocked, lastInteractionState, livePrefs, toolbarState, measured, linePixels, liveSkip,
            )()
        }
    }

    // Restarts whenever autoscrolling flips. When it flips to false, cancelling the previous run
    // executes its finally block, and the new run does nothing.
    LaunchedEffect(lifecycle, autoscrolling) {
        if (autoscrolling) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // The screen stays on only while the loop runs; the finally block clears the flag
                // on pause, stop or disposal.
                view.keepScreenOn = true
                try {
                    AutoscrollLoop(
                        app, reading, contentInset, index, chapters, lifecycle, playbackBlocked, view, toolbarPixels,
                        footerPixels, measured, blocked, toolbarState, livePrefs, linePixels, targetVelocity,
                    ).run()
                } finally {
                    view.keepScreenOn = false
                }
            }
        }
    }

    // Back closes the topmost overlay first: the annotation sheet, then the panel, then the
    // chooser. It is enabled only while an overlay is open, so otherwise back goes to outer
    // handlers.
    BackHandler(enabled = overlay) {
        when {
            annotating != null -> annotating = null
            panel != null -> panel = null
            else -> choosing = false
        }
    }

    Box(modifier = Modifier.fillMaxSize().testTag("reader")) {
        Pane(Modifier.fillMaxSize()) {
            ScriptureReaderContent(
                app, livePrefs, blocked, reading, index, preferences, colors, measured, code, selectionPreview,
                screenHeight.value, lastInteractionState, playbackGesture, toolbarState, chapters, reloadsState, annotatingState,
            ).Content()
        }
        // The toolbar is always shown when auto-hide is off; otherwise it follows the toolbar
        // state. It slides down from above with a fade.
        AnimatedVisibility(
            visible = toolbar || !preferences.autoHide,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = slideInVertically(motion<IntOffset>(180)) { -it } + fadeIn(fade),
            exit = slideOutVertically(motion<IntOffset>(180)) { -it } + fadeOut(fade),
        ) {
            with(ScriptureToolbarContent(app, code, choosingState, panelState)) { Content() }
        }
        // While the toolbar is auto-hidden, a 38dp strip at the top shows a grab bar. Tapping it
        // restores the toolbar and stamps the interaction time.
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
        // The annotation action stops autoscroll first, then opens the sheet on the current anchor
        // verse.
        ReaderFooter(
            Modifier.align(Alignment.BottomCenter),
            autoscrolling,
            { toggleAutoscroll(app, preferences, toolbarState) },
            {
                app.stopAutoscroll()
                annotating = Passage(app.anchor.ref)
            },
        )
    }

    // Local copies let the null checks smart-cast inside the sheet lambdas.
    val current = panel
    if (current != null) {
        // Picking "Progress tracking" swaps the panel value, so the same sheet switches to the
        // tracking settings. Dismissing the sheet clears the panel.
        ModalBottomSheet(onDismissRequest = { panel = null }) {
            Pane {
                Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 18.dp).testTag("reader-panel")) {
                    when (current) {
                        ReaderPanel.Controls -> {
                            ReadingSettings(app)
                            // The tracking settings have a panel of their own, reached from here.
                            ActionRow(Glyph.Clock, "Progress tracking", "Tracking, reading speed, sensitivity, idle time", "reader-tracking") {
                                panel = ReaderPanel.Reading
                            }
                        }
                        ReaderPanel.Reading -> TrackingSettings(app)
                    }
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
    // The preview callback writes selectionPreview. Closing clears annotating, which also resets
    // the preview through its remember key.
    val passage = annotating
    if (passage != null) {
        AnnotationSheet(app, passage, code, { selectionPreview.value = it }, { annotating = null })
    }
}

/** Pixels of [text] visible in the vertical viewport [min]..[max], measured from its bottom
 *  edge at [y] + [size]; never negative. */
internal fun visibleTextPixels(text: RowText, y: Int, size: Int, min: Int, max: Int): Float {
    // The bottom edge sits at y + size, lifted by text.bottom. With y=100, size=50,
    // text.bottom=20 and height 40, the text spans 90..130, so a 0..120 viewport shows 30 pixels.
    val bottom = (y + size - text.bottom).toFloat()
    val top = bottom - text.height
    // The text span is clamped to the viewport, and text fully outside yields 0. For a span of
    // 90..130 and a viewport of 200..300, the result is 130 − 200 = −70, clamped to 0.
    return (minOf(bottom, max.toFloat()) - maxOf(top, min.toFloat())).coerceAtLeast(0f)
}

/** Returns the cached chapter for ([book], [chapter]), loading and caching it on a miss;
 *  a failed load is cached with its message. */
internal suspend fun SnapshotStateMap<Pair<String, Int>, Loaded>.ensure(
    provider: TranslationProvider, book: String, chapter: Int,
): Loaded {
    val key = book to chapter
    // A cached failure is returned as is, so this function never retries a failed chapter.
    this[key]?.let { return it }
    val loaded = try {
        Loaded(provider.load(book, chapter))
    } catch (e: CancellationException) {
        throw e // never cache cancellation as a loaded value
    } catch (e: Exception) {
        // Used when the exception carries no message.
        Loaded(null, e.localizedMessage ?: "This chapter could not be loaded.")
    }
    // Successes and failures are cached alike.
    this[key] = loaded
    return loaded
}

/** Manual toggle. Stopping shows the [toolbar]; starting hides it when the auto-hide
 *  preference is on. */
private fun toggleAutoscroll(model: BibleModel, preferences: Preferences, toolbar: MutableState<Boolean>) {
    // Decides from the model's current flag, not from the footer's running parameter.
    if (model.autoscrolling) {
        model.stopAutoscroll()
        toolbar.value = true
    } else {
        model.startAutoscroll()
        if (preferences.autoHide) toolbar.value = false
    }
}

// MARK: - Paragraphs & view mode

/** The first heading (verse 0) at or after [from], or null if there is none. */
internal fun List<Ref>.nextHeading(from: Int): Ref? {
    // Linear scan starting at from; a from at or past the end returns null at once. For verses [0,
    // 1, 2, 0] and from = 1, it returns the element at index 3.
    var i = from
    while (i < size) {
        if (this[i].verse == 0) return this[i]
        i++
    }
    return null
}

// MARK: - Heading

@Composable
internal fun ChapterHeading(model: BibleModel, ref: Ref, showTitle: Boolean) {
    val colors = LocalBibleColors.current
    // With titles off, a 14dp gap still separates chapters.
    if (!showTitle) {
        Spacer(Modifier.height(14.dp))
        return
    }
    Column(
        Modifier.fillMaxWidth()
            .padding(horizontal = model.preferences.margin.dp)
            .padding(top = 23.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Locale.ROOT keeps the uppercasing independent of the device language.
        Eyebrow(ref.bookName.uppercase(Locale.ROOT))
        Spacer(Modifier.height(4.dp))
        Text(
            "Chapter ${ref.chapter}", color = colors.ink, fontSize = 34.sp,
            fontFamily = scriptureSerif, lineHeight = 40.sp,
        )
        Spacer(Modifier.height(13.dp))
        Box(Modifier.width(39.dp).height(2.dp).background(colors.accent))
    }
}

// Draws one scripture verse with its highlights and optional heading.
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ScriptureVerse(
    verse: Verse,
    preferences: Preferences,
    translation: String,
    annotations: List<Annotation>,
    selectedPassage: Passage?,
    onTextLayout: (TextLayoutResult, Float) -> Unit,
    onTap: () -> Unit
) {
    val colors = LocalBibleColors.current
    // Drives both the margin accent bar and the selected semantics flag.
    val selected = selectedPassage?.overlaps(verse) == true
    val visibleAnnotations = remember(annotations, verse.ref, verse.end, translation) {
        // Keeps only categorised annotations overlapping this verse. Snippet annotations must come
        // from this translation, since their snippet is searched in this text; whole-verse
        // annotations (blank snippet) apply to any translation. The list is walked in reverse, so
        // earlier annotations have their styles added later.
        annotations.asReversed().filter { highlight ->
            highlight.category != null &&
                highlight.passage.overlaps(verse) &&
                (highlight.snippet.isBlank() || highlight.translation == translation)
        }
    }
    val font = readerFont(preferences.font)
    // Same two-space suffix that scrollCalibration measures.
    val verseNumber = if (preferences.verseNumbers) "${verse.number}  " else ""
    // Rebuilt only when the verse, colours, number prefix, visible annotations, categories or font
    // size change.
    val annotated = remember(verse, colors, verseNumber, visibleAnnotations, preferences.categories, preferences.fontSize) {
        buildAnnotatedString {
            withStyle(
                SpanStyle(
                    color = colors.accent,
                    fontSize = (preferences.fontSize * 0.56f).sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.SansSerif,
                    baselineShift = BaselineShift.Superscript
                )
            ) { append(verseNumber) }
            // '\uE000' and '\uE001' mark the start and end of an italic span in the marked text.
            var spanStart = -1
            verse.markedText.forEach { char ->
                when (char) {
                    '\uE000' -> spanStart = length
                    '\uE001' -> {
                        // A closing marker with no open span, or with an empty span, adds no
                        // style. The marker characters themselves are never appended.
                        if (spanStart in 0 until length) {
                            addStyle(SpanStyle(fontStyle = FontStyle.Italic), spanStart, length)
                            spanStart = -1
                        }
                    }
                    else -> append(char)
                }
            }
            visibleAnnotations.forEach { highlight ->
                val start = if (highlight.snippet.isBlank()) 0 else verse.text.indexOf(highlight.snippet)
                // A category index outside the preference list yields null, and the annotation is
                // skipped.
                val category = highlight.category?.let { preferences.categories.getOrNull(it) }
                if (category != null && start >= 0) {
                    val textColor = accessibleAccent(hexColor(category.color), colors.bg, colors.dark)
                    // Offsets are shifted by the number prefix. With prefix "3  " (length 3) and a
                    // 5-character snippet at 10, the range is 13..18; a blank snippet runs to the
                    // end of the text.
                    addStyle(
                        SpanStyle(color = textColor),
                        verseNumber.length + start,
                        if (highlight.snippet.isBlank()) length else verseNumber.length + start + highlight.snippet.length
                    )
                }
            }
        }
    }
    // Poetry lines sit closer together. The pixel value is passed with every text layout so
    // callers know the gap under the text.
    val bottomSpacing = if (verse.inPoetry) 4.dp else 9.dp
    val bottomSpacingPixels = with(LocalDensity.current) { bottomSpacing.toPx() }

    // drawBehind comes before the padding, so the bar is drawn in the margin. Tap and long press
    // both call onTap, and the paragraph styles p, m and pi get 9dp of extra space above.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind {
                // Accent bar in the left margin for selected verses.
                if (selected) {
                    // Draws a bar 7dp left of the text edge, inset 3dp top and bottom.
                    val x = (preferences.margin - 7).dp.toPx()
                    val inset = 3.dp.toPx()
                    drawLine(
                        color = colors.accent,
                        start = Offset(x, inset),
                        end = Offset(x, size.height - inset),
                        strokeWidth = 2.dp.toPx()
                    )
                }
            }
            .padding(horizontal = preferences.margin.dp)
            .testTag("verse-${verse.ref.key}")
            .semantics { this.selected = selected }
            .combinedClickable(onClick = onTap, onLongClick = onTap)
            .padding(
                top = if (verse.style in listOf("p", "m", "pi")) 9.dp else 0.dp,
                bottom = bottomSpacing
            )
    ) {
        // Section titles appear only when the headings preference is on.
        if (verse.title.isNotBlank() && preferences.headings) {
            Text(
                text = verse.title,
                modifier = Modifier.padding(bottom = 7.dp),
                color = colors.muted,
                fontSize = 16.sp,
                fontStyle = FontStyle.Italic,
                fontFamily = font,
                lineHeight = 22.sp
            )
        }
        // The base colour is plain white or black for contrast; highlight spans override it for
        // their ranges.
        Text(
            text = annotated,
            modifier = Modifier.testTag("scripture-text-${verse.ref.key}"),
            color = if (colors.dark) Color.White else Color.Black,
            fontSize = preferences.fontSize.sp,
            fontWeight = if (preferences.bold) FontWeight.SemiBold else FontWeight.Normal,
            fontFamily = font,
            lineHeight = (preferences.fontSize * preferences.lineSpace).sp,
            onTextLayout = { onTextLayout(it, bottomSpacingPixels) }
        )
    }
}

/**
 * Inclusive range overlap within one book and chapter. Passage 3–5 and verse 5–6 overlap because 3
 * ≤ 6 and 5 ≥ 5.
 */
internal fun Passage.overlaps(verse: Verse) =
    ref.book == verse.ref.book && ref.chapter == verse.ref.chapter && ref.verse <= verse.end && end >= verse.ref.verse

// Top bar of the reader: home control, the current passage label that opens the finder,
// the finder control, the translation button with its dropdown menu and the settings control,
// above a hairline divider.
@Composable
internal fun ReaderToolbar(app: BibleModel, code: String, menu: Boolean, showMenu: (Boolean) -> Unit, settings: () -> Unit) {
    val colors = LocalBibleColors.current
    // Reads the anchor on each recomposition, so the label follows anchor updates.
    val ref = app.anchor.ref
    Column(Modifier.fillMaxWidth().background(colors.bg)) { Pane {
        // The 60dp row height is the height behind toolbarPixels in ScriptureReader.
        Row(Modifier.fillMaxWidth().height(60.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconControl(Glyph.Left, "Home", "reader-home") { app.tab(Screen.Home) }
            // The whole label column is a second way to open the finder, with a 48dp minimum touch
            // height.
            Column(Modifier.weight(1f).heightIn(min = 48.dp).clickable { app.show(Screen.Finder) }, verticalArrangement = Arrangement.Center) {
                Text(ref.label, color = colors.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text("Find scripture", color = colors.faint, fontSize = 11.sp, maxLines = 1)
            }
            IconControl(Glyph.Find, "Find scripture", "reader-finder") { app.show(Screen.Finder) }
            Box {
                TextButton(onClick = { showMenu(true) }, modifier = Modifier.testTag("reader-translation"), contentPadding = PaddingValues(horizontal = 9.dp, vertical = 4.dp)) { ReaderToolbarLabel(code, colors)
                }
                // The caller owns the open state; both dismissal and choosing a translation call
                // showMenu(false).
                DropdownMenu(expanded = menu, onDismissRequest = { showMenu(false) }) { ReaderToolbarMenuItems(app, showMenu, code, colors) }
            }
            IconControl(Glyph.Settings, "Reader controls", "reader-controls", action = settings)
        }
    }
    Hairline()
    }
}

// The translation button's label: the code of the translation on screen.
@Composable
internal fun ReaderToolbarLabel(code: String, colors: BibleColors) {
    Text(code, color = colors.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

// One menu item per available translation; picking one switches to it and closes the menu.
@Composable
internal fun ReaderToolbarMenuItems(app: BibleModel, showMenu: (Boolean) -> Unit, code: String, colors: BibleColors) {
    // The translation on screen is tinted with the accent colour.
    app.available.forEach { translation ->
        DropdownMenuItem(
            text = { Text("${translation.code}  ${translation.name}", color = if (translation.code == code) colors.accent else colors.ink) },
            onClick = {
                app.useTranslation(translation.code)
                showMenu(false)
            },
            modifier = Modifier.testTag("translation-${translation.code}"),
        )
    }
}

// The footer's play/pause mark: pause while autoscroll runs, play otherwise.
@Composable
internal fun autoscrollIcon(running: Boolean, colors: BibleColors) {
    Mark(if (running) Glyph.Pause else Glyph.Play, tint = colors.accent)
}

// The reader's footer, with its autoscroll toggle, annotations handle and annotations label.
@Composable
internal fun ReaderFooter(modifier: Modifier, running: Boolean, onToggle: () -> Unit, openNotes: () -> Unit) {
  val colors = LocalBibleColors.current
  Box(modifier = modifier.fillMaxWidth().background(colors.bg)) {
    Pane {
      // The 49dp row height is the height behind footerPixels in ScriptureReader.
      Row(
        modifier = Modifier.fillMaxWidth().height(49.dp).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        IconButton(
          onClick = onToggle,
          modifier = Modifier.size(48.dp).testTag("reader-autoscroll")
            .accessible(if (running) "Pause autoscroll" else "Play autoscroll"),
        ) { autoscrollIcon(running, colors) }
        // Handle that opens the annotations pane on an upward drag or a tap.
        Box(
          modifier = Modifier
            .weight(1f)
            .height(48.dp)
            .testTag("notes-handle")
            .accessible("Open annotations")
            .pointerInput(openNotes) {
              // Negative deltas mean upward movement. openNotes fires on any single drag step of
              // more than 12 pixels upward.
              detectVerticalDragGestures { _, drag -> if (drag < -12f) openNotes() }
            }.clickable(onClick = openNotes),
          contentAlignment = Alignment.Center,
        ) {
          Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
          ) {
            // The small bar is drawn in colors.faint to match the label below it.
            Box(
              modifier = Modifier
                .size(31.dp, 3.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(colors.faint),
            )
            Spacer(Modifier.height(4.dp))
            Text("Annotations", color = colors.faint, fontSize = 11.sp)
          }
        }
        // The pen button is a third way to open the same annotations action.
        IconControl(
          glyph = Glyph.Pen,
          label = "Open annotations",
          testTag = "reader-annotations",
          action = openNotes,
        )
      }
    }
  }
}


