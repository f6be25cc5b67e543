/*
 * Renders the record-progress page: a row of equal-width mode pills, then a body chosen by the
 * current RecordMode. All selection state is held in MutableState objects passed in by the caller,
 * so each tap writes straight into them and triggers recomposition wherever they are read. Books
 * mode lists the books of one testament, Chapters mode lists toggle pills for the chapters of the
 * current book, and Range and Through share a three-item list of start, end and range label.
 * Choosing a book is not done here: the Choose book row only sets picker to PickFor.Book.
 */
package co.zalvotra.bible

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
internal fun RecordProgressPageContent(
    testament: MutableIntState,
    selectedBooks: MutableState<Set<String>>,
    version: Int,
    app: BibleModel,
    status: MutableState<String?>,
    theme: BibleColors,
    picker: MutableState<PickFor?>,
    mode: MutableState<RecordMode>,
    throughStart: MutableState<String>,
    start: String,
    rangeStart: MutableState<String>,
    end: String,
    rangeEnd: MutableState<String>,
    throughEnd: MutableState<String>,
    span: CanonSpan?,
    book: MutableState<String>,
    selectedChapters: MutableState<ArrayList<Int>>,
) {
    Column(Modifier.fillMaxSize().padding(horizontal = 18.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            // One pill per RecordMode entry in declaration order, each test-tagged with the enum
            // name, for example "record-mode-Books".
            for (entry in RecordMode.entries) {
                Pill(
                    entry.label,
                    mode.value == entry,
                    Modifier.weight(1f).testTag("record-mode-" + entry.name),
                    6.dp,
                ) {
                    // Switching to another mode clears the status message.
                    if (mode.value != entry) {
                        status.value = null
                    }
                    mode.value = entry
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // Keying on the mode throws away the remembered state of the previous body when the mode
        // changes, so the new mode's lazy list is built fresh rather than reusing the old one's
        // scroll position.
        key(mode.value) {
            when (mode.value) {
                RecordMode.Books -> {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                        Pill("Old Testament", testament.intValue == 0, Modifier.weight(1f)) {
                            testament.intValue = 0
                        }
                        Pill("New Testament", testament.intValue == 1, Modifier.weight(1f)) {
                            testament.intValue = 1
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    // Rows are keyed by book code, so each row keeps its identity when the list is
                    // rebuilt.
                    LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 10.dp)) {
                        // The first 39 books form the Old Testament.
                        val list = if (testament.intValue == 0) books.take(39) else books.drop(39)
                        items(list.size, key = { list[it].code }) { index ->
                            RecordBookItem(list, version, selectedBooks, status, app, theme)(this, index)
                        }
                    }
                }
                RecordMode.Chapters -> {
                    ActionRow(
                        Glyph.Book,
                        booksByCode.getValue(book.value).name,
                        "Choose book",
                        "record-choose-book",
                    ) {
                        picker.value = PickFor.Book
                    }
                    Spacer(Modifier.height(12.dp))
                    BoxWithConstraints(Modifier.weight(1f)) {
                        // Pills run from 1 to the chapter count, so a count of 5 shows chapters 1
                        // to 5 and a count of 0 shows none.
                        val chapters = app.catalog.chapterCounts.getValue(book.value)
                        LazyColumn(Modifier.fillMaxWidth()) {
                            items((1..chapters).toList()) { chapter ->
                                Pill("$chapter", chapter in selectedChapters.value, Modifier.fillMaxWidth()) {
                                    status.value = null
                                    // A new ArrayList is written back rather than editing the
                                    // current one in place, so the state holds a new instance and
                                    // recomposition is triggered. The list keeps tap order:
                                    // tapping 3 and then 1 gives [3, 1], and tapping 3 again
                                    // leaves [1].
                                    selectedChapters.value = ArrayList(selectedChapters.value).apply {
                                        if (chapter in this) remove(chapter) else add(chapter)
                                    }
                                }
                            }
                        }
                    }
                }
                // Both modes share one layout, and the items receive mode together with both sets
                // of start and end state.
                RecordMode.Range, RecordMode.Through -> {
                    LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // start and end are plain strings computed by the caller, while rangeStart
                        // and throughStart are the editable state behind them.
                        item { RecordStartItem(theme, throughStart, app, start, mode, rangeStart, picker).invoke(this) }
                        item { RecordEndItem(end, mode, rangeEnd, throughEnd, picker).invoke(this) }
                        item { RecordRangeLabelItem(span, theme, start, end, mode).invoke(this) }
                    }
                }
            }
        }
    }
}
