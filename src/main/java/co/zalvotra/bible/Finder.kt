/*
 * Builds the scripture-finder screen and a bottom-sheet reference picker, both of which step
 * through book, chapter and verse choices kept in saveable state. FinderPage holds the typed
 * query, the current step and the selected book and chapter. It loads chapter content only while
 * the verse step is showing, and hands typed references to FinderSubmitAction. NumberGrid lays out
 * numbers in fixed-width rows for the chapter and verse choices. CanonReferencePicker seeds its
 * own book, chapter and testament state from an optional input, and canonFinish turns that state
 * into the ReferenceInput passed to choose.
 */
package co.zalvotra.bible

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException

/**
 * Starts every choice from the model's anchor reference. The recent list, step pills and the
 * animated step body all read the same state objects, so changing the step or selection in one
 * place updates the others on the next recomposition.
 */
@Composable
fun FinderPage(app: BibleModel) {
    val colors = LocalBibleColors.current
    val keyboard = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    // The query and error survive configuration changes through rememberSaveable; pending uses
    // plain remember, so it resets to false if the screen is recreated.
    val query = rememberSaveable { mutableStateOf("") }
    val error = rememberSaveable { mutableStateOf<String?>(null) }
    val pending = remember { mutableStateOf(false) }
    // 0 for the first 39 books (Old Testament), 1 for the rest
    val testament = rememberSaveable { mutableIntStateOf(if (bookOrder.getValue(app.anchor.ref.book) < 39) 0 else 1) }
    // The picker always opens on the book step, whatever the anchor is.
    val stage = rememberSaveable { mutableStateOf(FindBy.Book) }
    val selectedBook = rememberSaveable { mutableStateOf(app.anchor.ref.book) }
    val selectedChapter = rememberSaveable { mutableIntStateOf(app.anchor.ref.chapter) }
    val translation = app.translation
    // The verse is fixed at 1 here; only the book and chapter come from the current selection.
    val selectedRef = Ref(selectedBook.value, selectedChapter.intValue, 1)
    // Keying on book, chapter and translation discards the loaded chapter whenever any of them
    // changes, so stale text from the previous chapter is never shown.
    val content = remember(selectedBook.value, selectedChapter.intValue, translation) {
        mutableStateOf<ChapterContent?>(null)
    }
    // Keyed the same way as content, so a failed load is forgotten as soon as another chapter or
    // translation is chosen.
    val contentError = remember(selectedBook.value, selectedChapter.intValue, translation) { mutableStateOf(false) }
    val motionSpec = motion<Float>(130)

    // Restarts whenever the selection, the step or the translation changes. Loading is skipped
    // until the verse step is active, so browsing books and chapters does no loading.
    LaunchedEffect(selectedBook.value, selectedChapter.intValue, stage.value, translation) {
        if (stage.value != FindBy.Verse) return@LaunchedEffect
        try {
            content.value = app.scripture.provider(translation).load(selectedBook.value, selectedChapter.intValue)
        } catch (failure: CancellationException) {
            // A key change cancels the running load. Rethrowing here keeps that cancellation from
            // being reported as a failed load.
            throw failure
        } catch (_: Exception) {
            // On failure, content stays null and only this flag records the error.
            contentError.value = true
        }
    }

    // The action is rebuilt only when one of these keyed objects changes, so the keyboard Go
    // action and recompositions reuse a single instance.
    val submit = remember(query, error, app, scope, translation, selectedBook, selectedChapter, stage, keyboard) {
        FinderSubmitAction(app, scope, pending, query, error, translation, keyboard, selectedBook, selectedChapter, stage)
    }

    Column(Modifier.fillMaxSize().testTag("finder")) {
        PageHeader("Find scripture", { app.back() })
        Pane(Modifier.weight(1f)) {
            Column(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
                OutlinedTextField(query.value, {
                    // Input is capped at 75 characters, and any earlier error is cleared as soon
                    // as the user edits.
                    query.value = it.take(75)
                    error.value = null
                }, Modifier.fillMaxWidth().testTag("find-input"),
                    label = { Text("Reference") },
                    placeholder = { Text("John 3:16") },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null, tint = colors.faint) },
                    trailingIcon = { FinderSubmitIcon(query, error, app, scope, translation, selectedBook, selectedChapter, stage, keyboard, pending) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(onGo = { submit() }), isError = error.value != null,
                    supportingText = error.value?.let { message -> { Text(message) } },
                    singleLine = true)
                // Shown only while a submitted reference is being processed.
                if (pending.value) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 8.dp))
                // Recent shortcuts appear only on the book step with an empty query, so they give
                // way to typing and to the later steps.
                if (app.recent.isNotEmpty() && stage.value == FindBy.Book && query.value.isBlank()) {
                    Spacer(Modifier.height(19.dp))
                    Eyebrow("RECENT", colors.faint)
                    Spacer(Modifier.height(5.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                        // Shows at most the first two recent entries, each taking an equal share
                        // of the row.
                        app.recent.take(2).forEach { item ->
                            Pill(item.label, modifier = Modifier.weight(1f)) { app.open(item) }
                        }
                    }
                }
                Spacer(Modifier.height(20.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    val active = stage.value == FindBy.Book
                    // After the book step, this pill shows the chosen book's short name. getValue
                    // throws if the selected code is missing from booksByCode.
                    Pill(if (active) "Book" else booksByCode.getValue(selectedBook.value).short, active, Modifier.weight(1f)) {
                        stage.value = FindBy.Book
                        keyboard?.hide()
                    }
                    // The chapter number appears on this pill only during the verse step, where
                    // the chapter has already been chosen.
                    Pill(if (stage.value == FindBy.Verse) "Chapter ${selectedChapter.intValue}" else "Chapter",
                        stage.value == FindBy.Chapter, Modifier.weight(1f)) {
                        stage.value = FindBy.Chapter
                        keyboard?.hide()
                    }
                    Pill("Verse", stage.value == FindBy.Verse, Modifier.weight(1f)) {
                        stage.value = FindBy.Verse
                        keyboard?.hide()
                    }
                }
                Spacer(Modifier.height(16.dp))
                // Cross-fades between steps using the shared motion spec. The step body is
                // supplied by FinderLevelContent with the visible step.
                AnimatedContent(stage.value, Modifier.weight(1f), transitionSpec = {
                    fadeIn(motionSpec) togetherWith fadeOut(motionSpec)
                }, label = "reference step") { visibleStage ->
                    FinderLevelContent(selectedBook, selectedChapter, stage, keyboard, colors, testament, app, selectedRef, translation, content, contentError)(this, visibleStage)
                }
            }
        }
    }
}

/**
 * Splits values into rows of the given width; for example, 10 values with columns = 4 give rows of
 * 4, 4 and 2. chunked throws if columns is not positive.
 */
@Composable
fun NumberGrid(values: List<Int>, columns: Int, tag: String, selected: Int? = null, onClick: (Int) -> Unit) {
    val colors = LocalBibleColors.current
    LazyColumn(
        Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(bottom = 14.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        val cornerRadius = RoundedCornerShape(10.dp)
        val rows = values.chunked(columns)
        // One lazy item per row rather than per number, so rows compose lazily as they scroll in.
        items(rows.size) { row ->
            NumberGridItem(rows, columns, cornerRadius, colors, selected, tag, onClick)(this, row)
        }
    }
}

/**
 * Works from its own state rather than the model's anchor, and returns its result only through
 * choose or dismiss.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CanonReferencePicker(
    catalog: ScriptureCatalog,
    input: ReferenceInput?,
    bookOnly: Boolean,
    dismiss: () -> Unit,
    choose: (ReferenceInput) -> Unit,
) {
    val colors = LocalBibleColors.current
    // Falls back to Genesis when there is no input or the input has no ref.
    val book = rememberSaveable { mutableStateOf(input?.ref?.book ?: "GEN") }
    val chapter = rememberSaveable {
        // Keeps the input's chapter only if it lies in 1..the book's chapter count, otherwise 1;
        // for example, chapter 60 in a 50-chapter book becomes 1. getValue throws for a book
        // missing from chapterCounts.
        mutableIntStateOf(input?.ref?.chapter?.takeIf { it in 1..catalog.chapterCounts.getValue(book.value) } ?: 1)
    }
    // Books at index 0 to 38 in bookOrder count as testament 0, and all later books as 1.
    val testament = rememberSaveable { mutableIntStateOf(if (bookOrder.getValue(book.value) < 39) 0 else 1) }
    val step = rememberSaveable { mutableStateOf(FindBy.Book) }

    // skipPartiallyExpanded makes the sheet open at full height in one step.
    ModalBottomSheet(onDismissRequest = dismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Pane {
            CanonReferencePickerContent(bookOnly, testament, book, chapter, step, catalog, colors, choose, dismiss)
        }
    }
}

/**
 * Book scope forces chapter 1; for example, book JHN with chapter 3 in Book scope yields Ref(JHN,
 * 1, 1). The verse defaults to 1 when the caller does not pass one.
 */
fun canonFinish(choose: (ReferenceInput) -> Unit, book: MutableState<String>, chapter: MutableIntState, scope: ReferenceScope, verse: Int = 1) {
    choose(ReferenceInput(Ref(book.value, if (scope == ReferenceScope.Book) 1 else chapter.intValue, verse), scope))
}
