/*
 * Builds the Record progress screen, where the user picks whole books, chapters of one book, or a
 * verse span, then marks those verses read or unread. The selection state lives here and is handed
 * to RecordProgressPageContent, which edits it. From that state the page derives a parsed span,
 * then the verse list refs, then read and unread previews. The bottom pane passes refs to
 * app.mark, or calls app.undoManual, and shows the returned count in status. While picker holds a
 * target, a reference picker writes its choice back into the book or the matching start or end
 * field.
 */
package co.zalvotra.bible

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Record progress: manual corrections around [RecordProgressPageContent]. */
@Composable
fun RecordProgressPage(app: BibleModel) {
    val theme = LocalBibleColors.current
    val mode = rememberSaveable { mutableStateOf(RecordMode.Books) }
    val testament = rememberSaveable { mutableIntStateOf(0) }
    // Unlike the saveable fields around them, these two use plain remember, so they reset whenever
    // the composition state is recreated, for example after a configuration change.
    val selectedBooks = remember { mutableStateOf(setOf<String>()) }
    val book = rememberSaveable { mutableStateOf("GEN") }
    val selectedChapters = remember { mutableStateOf(ArrayList<Int>()) }
    val rangeStart = rememberSaveable { mutableStateOf("") }
    val rangeEnd = rememberSaveable { mutableStateOf("") }
    val throughStart = rememberSaveable { mutableStateOf("") }
    val throughEnd = rememberSaveable { mutableStateOf("") }
    val picker = remember { mutableStateOf<PickFor?>(null) }
    val status = remember { mutableStateOf<String?>(null) }
    // Used as a key of the two previews below, so they are recomputed whenever this version
    // changes, even if refs is unchanged.
    val version = app.progressVersion
    val range = mode.value == RecordMode.Range
    // Range mode and the other modes read separate text pairs, so switching between Range and
    // Through keeps what was typed in each.
    val start = if (range) rangeStart.value else throughStart.value
    val end = if (range) rangeEnd.value else throughEnd.value
    // Through runs from the first verse of the canon unless a start is typed, and only once an end
    // is typed.
    val span = remember(range, start, end) {
        if (range) app.ranges.parse(start, end)
        else if (end.isBlank()) null else app.ranges.parse(start.ifBlank { app.catalog.canon.first().label }, end)
    }
    // Books mode filters the canon, so verses come in canon order whatever order the books were
    // picked in. Chapters mode sorts the picked numbers, so picking 5 then 2 yields chapter 2's
    // verses before chapter 5's. With no parsed span, Range and Through give an empty list.
    val refs = remember(mode.value, selectedBooks.value, book.value, selectedChapters.value, span) {
        when (mode.value) {
            RecordMode.Books -> app.catalog.canon.filter { it.book in selectedBooks.value }
            RecordMode.Chapters -> selectedChapters.value.sorted().flatMap { app.catalog.canonicalVerses(book.value, it) }
            RecordMode.Range, RecordMode.Through -> span?.let(app.ranges::verses).orEmpty()
        }
    }
    // The same refs are previewed both ways; a button is enabled only when its preview counts at
    // least one verse.
    val read = remember(refs, version) { app.manualPreview(refs, true) }
    val unread = remember(refs, version) { app.manualPreview(refs, false) }

    Column(Modifier.fillMaxSize().testTag("record-progress")) {
        PageHeader("Record progress", { app.back() })
        Pane(Modifier.weight(1f)) {
            RecordProgressPageContent(
                testament, selectedBooks, version, app, status, theme, picker, mode, throughStart, start,
                rangeStart, end, rangeEnd, throughEnd, span, book, selectedChapters,
            )
        }
        Pane {
            Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Mark read changes ${impactLabel(read)}.", Modifier.testTag("record-preview"), color = theme.muted, fontSize = 13.sp)
                Text("Mark unread changes ${impactLabel(unread)}.", color = theme.muted, fontSize = 13.sp)
                status.value?.let { Text(it, Modifier.testTag("record-status"), color = theme.accent, fontSize = 14.sp) }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    GreenButton("Mark read", Modifier.weight(1f).testTag("record-mark-read"), read.verses > 0) {
                        // The message reports the count app.mark returns, not the size of refs.
                        status.value = "Marked ${app.mark(refs, true)} verses read."
                    }
                    GreenButton("Mark unread", Modifier.weight(1f).testTag("record-mark-unread"), unread.verses > 0) {
                        status.value = "Marked ${app.mark(refs, false)} verses unread."
                    }
                }
                // Enabled only while app.canUndoManual is true; the message shows the count
                // undoManual returns.
                TextButton({ status.value = "Restored ${app.undoManual()} verses." }, Modifier.testTag("record-undo"), app.canUndoManual) {
                    Text("Undo last change")
                }
            }
        }
    }
    // A book pick opens at chapter 1, verse 1 of the current book. A start or end pick parses the
    // field's typed text so the picker opens where the user already is.
    picker.value?.let { pick ->
        val input = if (pick == PickFor.Book) ReferenceInput(Ref(book.value, 1, 1), ReferenceScope.Book) else parseReferenceInput(if (pick == PickFor.Start) start else end)
        CanonReferencePicker(app.catalog, input, pick == PickFor.Book, { picker.value = null }) { chosen ->
            picker.value = null
            // Clears any earlier message so it is not read as describing the new selection.
            status.value = null
            // The chosen scope decides how much of the reference becomes field text, and
            // app.ranges.parse later reads that text.
            val label = when (chosen.scope) {
                ReferenceScope.Book -> chosen.ref.bookName
                ReferenceScope.Chapter -> chosen.ref.chapterName
                ReferenceScope.Verse -> chosen.ref.label
            }
            when {
                // Chapter numbers only make sense for their book, so picking a different book
                // empties the selection, while re-picking the same book keeps it.
                pick == PickFor.Book -> if (chosen.ref.book != book.value) {
                    book.value = chosen.ref.book
                    selectedChapters.value = ArrayList()
                }
                // Start and end choices go to the Range pair or the Through pair, depending on the
                // current mode.
                pick == PickFor.Start && range -> rangeStart.value = label
                pick == PickFor.Start -> throughStart.value = label
                range -> rangeEnd.value = label
                else -> throughEnd.value = label
            }
        }
    }
}

/** For example "3 verses in 1 chapter of 1 book". */
private fun impactLabel(impact: ManualImpact): String {
    // Adds "s" for any count but 1: count(1, "verse") is "1 verse", and both count(0, "verse") and
    // count(3, "verse") are plural.
    fun count(n: Int, noun: String) = "$n $noun" + if (n == 1) "" else "s"
    return "${count(impact.verses, "verse")} in ${count(impact.chapters, "chapter")} of ${count(impact.books, "book")}"
}
