/*
 * Renders one row of a lazy book list in which the user ticks books on or off. The caller keeps
 * the selected book codes and a status message in shared MutableState. A click on the row builds a
 * new set from the current one and clears the status. Each row also shows the book's reading
 * coverage from the model, which is cached per version.
 */
package co.zalvotra.bible

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class RecordBookItem(
    private val items: List<Book>,
    private val version: Int,
    private val selectedBooks: MutableState<Set<String>>,
    private val status: MutableState<String?>,
    private val app: BibleModel,
    private val theme: BibleColors,
) {
    /**
     * Called as an operator with a lazy item index, so the holder can be used directly as the body
     * of an item.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val book = items[index]
        val selected = selectedBooks.value.contains(book.code)
        // Coverage is recomputed only when version or the book code changes, so fresh reading
        // progress appears only after the caller changes version.
        val coverage = remember(version, book.code) { app.coverage(book.code) }
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 51.dp)
                .testTag("record-book-${book.code}")
                .semantics(
                    mergeDescendants = false,
                    properties = remember(selected) {
                        // Keyed on selected so the semantics lambda is rebuilt only when the tick
                        // flips.
                        BookCheckedSemantics(selected)
                    },
                )
                .clickable(
                    role = Role.Checkbox,
                    onClick = remember(
                        selected,
                        book,
                        selectedBooks,
                        status,
                    ) {
                        // The action captures selected, so the keys rebuild it on each flip. For
                        // example, with selected false and the set {GEN}, a click on EXO gives
                        // {GEN, EXO}.
                        BookToggleAction(
                            selected,
                            book,
                            selectedBooks,
                            status,
                        )
                    },
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null change handler makes the box display-only, so the whole row is the single
            // toggle target.
            Checkbox(
                selected,
                null,
                Modifier.padding(end = 10.dp),
            )
            Text(
                book.name,
                Modifier.weight(1f),
                theme.ink,
                fontSize = 15.sp,
            )
            // Coverage of 1f or more uses the accent color. For example, 1.0 is shown in accent
            // and 0.5 in muted.
            Text(
                "${percentage(coverage)} read",
                color = if (coverage >= 1f) theme.accent else theme.muted,
                fontSize = 12.sp,
            )
        }
        // Emitted after the Row, outside its click and semantics area.
        Hairline()
    }
}

/** The row's checked state, which the Checkbox role reads. */
private fun BookCheckedSemantics(selected: Boolean): SemanticsPropertyReceiver.() -> Unit = { toggleableState = ToggleableState(selected) }

/** Adds the book to the selection or removes it, as a new set so readers recompose; clears the old status. */
private fun BookToggleAction(selected: Boolean, book: Book, selectedBooks: MutableState<Set<String>>, status: MutableState<String?>): () -> Unit = {
    status.value = null
    selectedBooks.value = if (selected) selectedBooks.value - book.code else selectedBooks.value + book.code
}
