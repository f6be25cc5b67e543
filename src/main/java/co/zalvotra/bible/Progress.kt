package co.zalvotra.bible

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun TestamentStrip(app: BibleModel, testament: Int, showBooks: Boolean) {
    val colors = LocalBibleColors.current
    val version = app.progressVersion
    // The first 39 books make up the Old Testament.
    val scopedBooks = if (testament == 0) books.take(39) else books.drop(39)
    val label = if (testament == 0) "Old Testament" else "New Testament"
    // The value is cached until progressVersion changes. A marking that does not bump the version
    // leaves a stale percentage.
    val fraction = remember(version, testament) { app.coverage(testament = testament) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(label, Modifier.weight(1f), color = colors.muted, fontSize = 13.sp)
            // The percentage is shown only in the compact form, where the book tiles are absent.
            if (!showBooks) Text(percentage(fraction), color = colors.accent, fontSize = 13.sp)
        }
        Spacer(Modifier.height(4.dp))
        if (showBooks) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                scopedBooks.forEach { book ->
                    val bookFraction = remember(version, book.code) { app.coverage(book.code) }
                    // This opens the book level with no chapter selected, even when a chapter was
                    // chosen before.
                    Box(Modifier.weight(1f).height(22.dp).clip(RoundedCornerShape(3.dp)).accessible("${book.name}, ${percentage(bookFraction)}").clickable { app.progressBook = book.code; app.progressChapter = null; app.show(Screen.Progress) }, contentAlignment = Alignment.Center) {
                        Meter(bookFraction, Modifier.fillMaxWidth(), 10)
                    }
                }
            }
        } else Meter(fraction, Modifier.fillMaxWidth(), 4)
    }
}

@Composable
fun ProgressPage(app: BibleModel) {
    val colors = LocalBibleColors.current
    // The refs to change are paired with true for read and false for unread. Null means no dialog.
    var confirmation by remember { mutableStateOf<Pair<List<Ref>, Boolean>?>(null) }
    var showHistory by remember { mutableStateOf(false) }
    val selectedBook = app.progressBook
    val selectedChapter = app.progressChapter
    val version = app.progressVersion
    // Each zoom in goes one level deeper. A book is picked first, then a chapter. The chapter is
    // the anchor's chapter when the book matches the anchor, otherwise chapter 1. With both set,
    // this does nothing.
    val zoomIn = remember(app) { {
        if (app.progressBook == null) app.progressBook = app.anchor.ref.book
        else if (app.progressChapter == null) app.progressChapter = if (app.progressBook == app.anchor.ref.book) app.anchor.ref.chapter else 1
    } }
    val zoomInState = rememberUpdatedState(zoomIn)
    // This clears the chapter before the book. At the top level it only sets an already null book
    // to null again.
    val zoomOut = remember(app) { {
        if (app.progressChapter != null) app.progressChapter = null else app.progressBook = null
    } }
    val zoomOutState = rememberUpdatedState(zoomOut)
    val level = selectedBook to selectedChapter
    val motion = motion<Float>(175)

    Column(Modifier.fillMaxSize().testTag("progress-page"), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // A back action is offered only when a book is selected. At the top level it is null.
        PageHeader(
            title = "Bible progress",
            onBack = if (selectedBook != null) { { zoomOutState.value() } } else null,
            trailing = {
                IconControl(Glyph.Minus, "Zoom out", "progress-zoom-out") { zoomOutState.value() }
                IconControl(Glyph.Plus, "Zoom in", "progress-zoom-in") { zoomInState.value() }
            },
        )
        // The gesture coroutine is keyed on Unit, so it is never restarted. It reaches the zoom
        // actions through the State holders, so it always calls the latest lambdas.
        Pane(Modifier.weight(1f).pointerInput(Unit) { awaitEachGesture { zoomGesture(zoomInState, zoomOutState) } }) {
            // Direction follows the pair (book, chapter). For example, (null, null) to (Gen, null)
            // is a zoom in, and (Gen, 3) to (Gen, null) is a zoom out. A book-to-book switch such
            // as (Gen, null) to (Exo, null) also counts as a zoom out. The outgoing scale 2f -
            // source moves the other way: 0.96 becomes 1.04, and 1.025 becomes 0.975.
            AnimatedContent(
                targetState = level,
                transitionSpec = {
                    // Zooming in grows the new level from slightly smaller; zooming out shrinks it from slightly larger.
                    val zoomingIn = targetState.first != null && (initialState.first == null || targetState.second != null)
                    val source = if (zoomingIn) 0.96f else 1.025f
                    (fadeIn(motion) + scaleIn(motion, initialScale = source)) togetherWith
                        (fadeOut(motion) + scaleOut(motion, targetScale = 2f - source))
                },
                label = "progress zoom",
            ) { selected ->
                val groupedBook = selected.first
                val groupedChapter = selected.second
                // A new progressVersion discards this subtree's remembered state, including its
                // scroll position. The coverage values are then read again.
                key(version) {
                    Column(
                        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp),
                        verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.Top),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        when {
                            groupedBook != null && groupedChapter != null -> {
                                // getValue throws if progressBook is not a code in bookOrder.
                                val book = books[bookOrder.getValue(groupedBook)]
                                ProgressSummary(app.coverage(groupedBook, groupedChapter), "${book.name} $groupedChapter")
                                ManualButtons { read ->
                                    confirmation = List(app.catalog.chapterSizes.getValue(groupedBook to groupedChapter)) { index -> Ref(groupedBook, groupedChapter, index + 1) } to read
                                }
                            }
                            groupedBook != null -> {
                                val book = books[bookOrder.getValue(groupedBook)]
                                // Chapters are shown in rows of six. For example, 50 chapters give
                                // 8 full rows and one row of 2, which ProgressRow pads with 4
                                // spacers.
                                ProgressSummary(app.coverage(groupedBook), book.name)
                                (1..app.catalog.chapterCounts.getValue(groupedBook)).chunked(6).forEach { chapters ->
                                    ProgressRow(
                                        list = chapters,
                                        slots = 6,
                                        label = { chapter -> "$chapter" },
                                        fraction = { chapter -> app.coverage(groupedBook, chapter) },
                                        isCurrent = { chapter -> app.anchor.ref.book == groupedBook && app.anchor.ref.chapter == chapter },
                                        tag = { chapter -> "progress-chapter-$chapter" },
                                    ) { app.progressChapter = it }
                                }
                                ManualButtons { read ->
                                    confirmation = (1..app.catalog.chapterCounts.getValue(groupedBook)).flatMap { chapter -> List(app.catalog.chapterSizes.getValue(groupedBook to chapter)) { index -> Ref(groupedBook, chapter, index + 1) } } to read
                                }
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                                    TextButton(onClick = { changeBook(app, groupedBook, -1) }) { Text("Previous book", color = colors.muted) }
                                    TextButton(onClick = { changeBook(app, groupedBook, 1) }) { Text("Next book", color = colors.muted) }
                                }
                            }
                            else -> {
                                ProgressSummary(app.coverage(), "Entire Bible")
                                TestamentStrip(app, 0, showBooks = true)
                                TestamentStrip(app, 1, showBooks = true)
                                TextButton(onClick = { showHistory = !showHistory }) {
                                    Text(if (showHistory) "Hide activity" else "Activity", color = colors.accent)
                                }
                                if (showHistory) ReadingHistory(app)
                            }
                        }
                    }
                }
            }
        }
    }
    // Nothing is marked until Confirm. Dismissing or cancelling only drops the pending refs.
    confirmation?.let { (refs, read) ->
        AlertDialog(
            onDismissRequest = { confirmation = null },
            confirmButton = { TextButton(onClick = { app.mark(refs, read); confirmation = null }) { Text("Confirm") } },
            dismissButton = { TextButton(onClick = { confirmation = null }) { Text("Cancel") } },
            title = { Text(if (read) "Mark as read?" else "Mark as unread?") },
            text = { Text("Apply this change to ${refs.size} verses.") },
        )
    }
}

/**
 * A two-finger pinch: spreading the fingers a quarter apart zooms in one level, pinching them a
 * fifth closer zooms out. One step per gesture; one finger is left to the scroll.
 */
internal suspend fun AwaitPointerEventScope.zoomGesture(zoomIn: State<() -> Unit>, zoomOut: State<() -> Unit>) {
    var zoom = 1f
    do {
        val event = awaitPointerEvent()
        if (event.changes.count { it.pressed } == 2) zoom *= event.calculateZoom()
        if (zoom > 1.25f) return zoomIn.value()
        if (zoom < 0.8f) return zoomOut.value()
    } while (event.changes.any { it.pressed })
}

internal fun changeBook(app: BibleModel, current: String, delta: Int) {
    // At the first or last book getOrNull returns null, so the button does nothing.
    books.getOrNull(bookOrder.getValue(current) + delta)?.let { app.progressBook = it.code }
}

@Composable
internal fun ProgressSummary(fraction: Float, label: String) {
    val colors = LocalBibleColors.current
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Text(label, Modifier.weight(1f), color = colors.muted, fontSize = 14.sp)
        Text("${percentage(fraction)} read", color = colors.accent, fontSize = 14.sp)
    }
    Meter(fraction, Modifier.fillMaxWidth())
    Spacer(Modifier.height(7.dp))
}

@Composable
internal fun <T> ProgressRow(
    list: List<T>,
    slots: Int,
    label: (T) -> String,
    fraction: (T) -> Float,
    isCurrent: (T) -> Boolean,
    tag: (T) -> String,
    onSelect: (T) -> Unit,
) {
    val colors = LocalBibleColors.current
    val shape = RoundedCornerShape(10.dp)
    // When the list is longer than slots, repeat gets a negative count and adds no spacers.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        list.forEach { item ->
            val itemFraction = fraction(item)
            val current = isCurrent(item)
            val itemLabel = label(item)
            Column(
                Modifier.weight(1f).height(56.dp).clip(shape).background(colors.panel).border(1.dp, if (current) colors.accent.copy(alpha = .7f) else colors.border, shape).testTag(tag(item))
                    .accessible("$itemLabel, ${percentage(itemFraction)}${if (current) ", current place" else ""}").clickable(role = Role.Button) { onSelect(item) }.padding(horizontal = 3.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(itemLabel, color = colors.ink, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A tick replaces the percentage from a fraction of 1 upward. The faint colour is
                // used only at exactly 0 or below.
                Text(if (itemFraction >= 1) "✓" else percentage(itemFraction), color = if (itemFraction > 0) colors.accent else colors.faint, fontSize = 10.sp, lineHeight = 13.sp)
                Meter(itemFraction, Modifier.fillMaxWidth(fraction = .83f).padding(top = 3.dp), 2)
            }
        }
        // Pad short rows so tiles keep the same width as in full rows.
        repeat(slots - list.size) { Spacer(Modifier.weight(1f)) }
    }
}

@Composable
internal fun ManualButtons(onMark: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        TextButton(onClick = { onMark(true) }) { Text("Mark all read") }
        TextButton(onClick = { onMark(false) }) { Text("Mark all unread") }
    }
}

@Composable
private fun ReadingHistory(app: BibleModel) {
    val colors = LocalBibleColors.current
    // The live session is listed first. distinctBy keeps the first entry for each start time, so a
    // history copy of the same session is dropped.
    val sessions = (listOfNotNull(app.session) + app.history).distinctBy(ReadingSession::start)
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(colors.panel).padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Estimated reading time", color = colors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // "Today" uses the system default zone. This matches the zone used for the session times
        // below.
        Text("${durationLabel(app.readingMillis(LocalDate.now()))} today  ·  ${durationLabel(app.readingMillis())} total", modifier = Modifier.padding(top = 5.dp, bottom = 11.dp), color = colors.muted, fontSize = 13.sp)
        if (sessions.isEmpty()) Text("Read a passage to start your history.", color = colors.faint, fontSize = 13.sp)
        // At most 30 sessions are shown, in list order.
        sessions.take(30).forEach { session ->
            val date = Instant.ofEpochMilli(session.start).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MMM d, h:mm a"))
            Row(Modifier.fillMaxWidth().clickable { app.open(session.ref) }.padding(vertical = 7.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Text(session.ref.label, Modifier.weight(1f), color = colors.ink, fontSize = 14.sp)
                Text("$date  ·  ${durationLabel(session.millis)}", color = colors.faint, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Integer division truncates. For example, 30_000 gives "<1 min", 0 gives "0 min", 3_599_999 gives
 * "59 min", and 5_400_000 gives "1 hr 30 min".
 */
internal fun durationLabel(millis: Long): String {
    val minutes = millis / 60_000
    return when {
        // Only a positive amount under a minute gets "<1 min". A zero duration shows "0 min".
        minutes == 0L && millis > 0L -> "<1 min"
        minutes >= 60L -> "${minutes / 60} hr ${minutes % 60} min"
        else -> "$minutes min"
    }
}
