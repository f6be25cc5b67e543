/*
 * Renders a picker that leads the user from testament and book down to chapter and verse, then
 * reports the chosen reference through the choose callback. The caller owns all selection state
 * (testament index, book code, chapter and current level) as mutable state objects, so this
 * composable only reads and writes them and recomposes when they change. Each tap either narrows
 * the level, from book to chapter to verse, or calls finish, which packs book, chapter and verse
 * into a ReferenceInput with a scope. In book-only mode the level tabs are hidden and tapping a
 * book finishes at once.
 */
package co.zalvotra.bible

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun CanonReferencePickerContent(
    bookOnly: Boolean,
    testament: MutableIntState,
    book: MutableState<String>,
    chapter: MutableIntState,
    level: MutableState<FindBy>,
    catalog: ScriptureCatalog,
    theme: BibleColors,
    choose: (ReferenceInput) -> Unit,
    dismiss: () -> Unit,
) {
    // The height cap keeps the whole picker bounded, and the weighted book list below takes
    // whatever space is left.
    Column(
        modifier = Modifier
            .heightIn(max = 540.dp)
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(bottom = 12.dp)
            .testTag("canonical-picker"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PageTitle(if (bookOnly) "Choose book" else "Choose reference", Modifier.weight(1f))
            IconControl(Glyph.Close, "Close reference picker") { dismiss() }
        }
        if (!bookOnly) {
            Spacer(Modifier.height(6.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // getValue throws if book.value is not a key of booksByCode, so the caller must
                // seed book with a valid code before this renders.
                Pill(booksByCode.getValue(book.value).short, level.value == FindBy.Book, Modifier.weight(1f)) { level.value = FindBy.Book }
                // The tabs only switch level; the chapter keeps its current value until a chapter
                // or book is picked.
                Pill("Chapter ${chapter.intValue}", level.value == FindBy.Chapter, Modifier.weight(1f), horizontalPadding = 7.dp) { level.value = FindBy.Chapter }
                Pill("Verse", level.value == FindBy.Verse, Modifier.weight(1f)) { level.value = FindBy.Verse }
            }
            Spacer(Modifier.height(6.dp))
        }
        when (level.value) {
            FindBy.Book -> {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    Pill("Old Testament", testament.intValue == 0, Modifier.weight(1f)) { testament.intValue = 0 }
                    Pill("New Testament", testament.intValue == 1, Modifier.weight(1f)) { testament.intValue = 1 }
                }
                Spacer(Modifier.height(4.dp))
                LazyColumn(Modifier.weight(1f)) {
                    // Index 0 shows the first 39 entries of books and any other value shows the
                    // rest, so books must list the Old Testament first. For example, with 66
                    // entries, index 1 shows the last 27.
                    val visible = if (testament.intValue == 0) books.take(39) else books.drop(39)
                    items(visible, key = { it.code }) { entry ->
                        TextButton(
                            onClick = {
                                book.value = entry.code
                                if (bookOnly) {
                                    finish(choose, book, chapter, ReferenceScope.Book)
                                } else {
                                    // Chapter is reset to 1 so that a chapter number from the
                                    // previous book, which may be too high for the new one, is not
                                    // carried over.
                                    chapter.intValue = 1
                                    level.value = FindBy.Chapter
                                }
                            },
                            contentPadding = PaddingValues(10.dp, 6.dp),
                            modifier = Modifier.testTag("canonical-book-${entry.code}"),
                        ) {
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                // Padding the short code to four characters keeps the names
                                // aligned in a column in the monospace font.
                                Number(entry.short.padEnd(4), color = theme.accent, bold = false)
                                Spacer(Modifier.width(7.dp))
                                Text(entry.name, Modifier.weight(1f), color = theme.ink, fontFamily = UiMono, fontSize = 10.5.sp, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
                                if (!bookOnly) Text("›", color = theme.accent, fontFamily = UiMono, fontSize = 12.sp, maxLines = 1)
                            }
                        }
                    }
                }
            }
            FindBy.Chapter -> {
                // Tapping the book label finishes at Book scope, passing the current chapter and
                // verse 0.
                TextButton(onClick = { finish(choose, book, chapter, ReferenceScope.Book) }) { Text(booksByCode.getValue(book.value).short, fontFamily = UiMono, fontSize = 8.sp) }
                // Chapters run from 1 to the catalog's count for the book, so a count of 3 gives
                // the buttons 1, 2 and 3. Picking one moves straight to the verse level.
                NumberGrid((1..catalog.chapterCounts.getValue(book.value)).toList(), columns = 6, tag = "canonical-chapter", selected = chapter.intValue) { selectedChapter -> chapter.intValue = selectedChapter; level.value = FindBy.Verse }
            }
            FindBy.Verse -> {
                // Finishes at Chapter scope, with the verse defaulting to 0.
                TextButton(onClick = { finish(choose, book, chapter, ReferenceScope.Chapter) }) { Text("Whole chapter", fontFamily = UiMono, fontSize = 8.sp) }
                // Verse numbers come from the catalog's entries rather than from a numeric range,
                // so the grid shows exactly the verses the catalog returns for this chapter.
                val verses = catalog.canonicalVerses(book.value, chapter.intValue).map { it.verse }
                NumberGrid(verses, columns = 6, tag = "canonical-verse") { verse ->
                    finish(choose, book, chapter, ReferenceScope.Verse, verse)
                }
            }
        }
    }
}

// Hands the current book and chapter (and verse, if any) back at the given scope.
private fun finish(
    choose: (ReferenceInput) -> Unit,
    book: MutableState<String>,
    chapter: MutableIntState,
    scope: ReferenceScope,
    verse: Int = 0,
) {
    // The verse is 0 unless a verse was tapped, so the scope, not the verse value, marks how
    // specific the choice is.
    choose(ReferenceInput(Ref(book.value, chapter.intValue, verse), scope))
}
