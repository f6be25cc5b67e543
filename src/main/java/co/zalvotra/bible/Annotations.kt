/*
 * Two composables drive annotation editing and browsing. AnnotationSheet opens a bottom sheet for
 * one passage. The user can move the passage's end verse and quote text from the chapter, which
 * loads in the background. LibraryPage filters the model's annotations by kind, highlight category
 * and a search string, and opens that sheet for a chosen passage. It also confirms removal of an
 * annotation. State lives in MutableState holders passed down to the content composables, which
 * write back into them.
 */
package co.zalvotra.bible

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import java.util.concurrent.CancellationException
import androidx.compose.material3.ExperimentalMaterial3Api

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AnnotationSheet(app: BibleModel, initial: Passage, translation: String, onSave: (Passage) -> Unit = {}, dismiss: () -> Unit) {
    val colors = LocalBibleColors.current
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    // Keyed on initial, so opening a different passage resets the chosen end verse, while the
    // choice survives configuration changes.
    val endVerse = rememberSaveable(initial) { mutableIntStateOf(initial.end) }
    val selectedPassage = initial.copy(end = endVerse.intValue)
    // Lookup uses exact passage equality, so moving the end verse selects a different stored
    // annotation or a fresh empty one; for example, an end moved from 16 to 18 looks up the 16–18
    // range.
    val existing = app.annotations.firstOrNull { it.passage == selectedPassage }
    val current = existing ?: Annotation(selectedPassage)
    val endMenu = remember { mutableStateOf(false) }
    // Keyed on selectedPassage, so each end-verse change resets the quote to that range's stored
    // snippet.
    val snippetEnabled = rememberSaveable(selectedPassage) { mutableStateOf(current.snippet.isNotBlank()) }
    val snippetText = rememberSaveable(selectedPassage) { mutableStateOf(current.snippet) }
    // Reset to null whenever book, chapter or translation changes, so stale text is never shown
    // while the new chapter loads.
    var chapter by remember(initial.ref.book, initial.ref.chapter, translation) { mutableStateOf<ChapterContent?>(null) }
    LaunchedEffect(initial.ref.book, initial.ref.chapter, translation) {
        try {
            chapter = app.scripture.provider(translation).load(initial.ref.book, initial.ref.chapter)
        } catch (e: CancellationException) {
            // Rethrown so the effect still stops when its keys change or the sheet leaves
            // composition.
            throw e
        } catch (e: Exception) {
            // A chapter that fails to load leaves the verse text empty.
        }
    }
    // Only the starting verse's text is used, and it stays empty until the chapter loads or if
    // loading fails.
    val selectedVerseText = chapter?.at(selectedPassage.ref.verse)?.text.orEmpty()
    // Offers every verse end at or after the initial end; for example, an initial end of 16 in a
    // 20-verse chapter gives 16 through 20.
    val endVerses = chapter?.verses
        ?.filter { it.end >= initial.end }
        ?.map { it.end }
        ?: emptyList()
    // A nonblank quote is valid only as a substring of the starting verse, so it stays invalid
    // while the verse text is empty.
    val copiedVerseIsValid = selectedVerseText.contains(snippetText.value) && snippetText.value.isNotBlank()
    ModalBottomSheet(onDismissRequest = dismiss, sheetState = sheet) {
        AnnotationSheetContent(
            annotation = current,
            model = app,
            passage = selectedPassage,
            quoteValid = copiedVerseIsValid,
            quote = snippetText,
            dismiss = dismiss,
            colors = colors,
            end = endVerse,
            menu = endMenu,
            options = endVerses,
            onRangeChange = onSave,
            initial = initial,
            textMode = snippetEnabled,
            translation = translation,
        )
    }
}

@Composable
fun LibraryPage(app: BibleModel) {
    val colors = LocalBibleColors.current
    val mode = rememberSaveable { mutableStateOf(LibraryFilter.All) }
    val search = rememberSaveable { mutableStateOf("") }
    val category = rememberSaveable { mutableStateOf<Int?>(null) }
    val delete = remember { mutableStateOf<Annotation?>(null) }
    val opened = remember { mutableStateOf<Passage?>(null) }
    // Recomputed only when the list, query, filter mode or category changes.
    val shown = remember(app.annotations, search.value, mode.value, category.value) {
        app.annotations.filter { item ->
            val kind = when (mode.value) {
                LibraryFilter.All -> true
                LibraryFilter.Notes -> item.note.isNotBlank()
                // Highlights need a category; a selected category narrows them further, and null
                // accepts any.
                LibraryFilter.Highlights -> item.category != null && (category.value == null || item.category == category.value)
                LibraryFilter.Bookmarks -> item.bookmark
            }
            // The trimmed query matches label, note or snippet without regard to case, and a blank
            // query passes everything.
            kind && (search.value.isBlank() || item.passage.label.contains(search.value.trim(), true) || item.note.contains(search.value.trim(), true) || item.snippet.contains(search.value.trim(), true))
        }
    }
    Column(Modifier.fillMaxSize().testTag("library-page")) {
        PageHeader("Library")
        Pane(Modifier.weight(1f)) {
            LibraryPageContent(
                query = search,
                results = shown,
                model = app,
                colors = colors,
                filter = mode,
                category = category,
                editing = opened,
                removing = delete,
            ).invoke()
        }
    }
    // The trailing lambda is the dismiss callback, which clears the opened passage and closes the
    // sheet.
    opened.value?.let { p -> AnnotationSheet(app, p, app.translation) { opened.value = null } }
    delete.value?.let { item ->
        AlertDialog(
            onDismissRequest = { delete.value = null },
            confirmButton = { TextButton(onClick = { app.save(Annotation(item.passage)); delete.value = null }) { Text("Remove") } },
            dismissButton = { TextButton(onClick = { delete.value = null }) { Text("Cancel") } },
            title = { Text("Delete annotation?") },
            text = { Text("Remove the note, highlight, and bookmark for ${item.passage.label}.") },
        )
    }
}
