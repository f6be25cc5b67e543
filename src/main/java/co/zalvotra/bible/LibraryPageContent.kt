/*
 * Renders the saved-passages library page: a title, a search field, a scrolling row of filter
 * pills, a row of category pills shown only under the Highlights filter, then either an
 * empty-state message or a lazy list of annotations. The class keeps no state of its own. Query,
 * filter, category, editing and removing are caller-owned MutableState values that taps and typing
 * write back to. The results list is passed in as given and is never filtered here. Each list row
 * is drawn by AnnotationItemContent, which shares the same editing and removing states.
 */
package co.zalvotra.bible

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The category value is an index into model.preferences.categories, and null means no category is
 * selected.
 */
internal class LibraryPageContent(
    private val query: MutableState<String>,
    private val results: List<Annotation>,
    private val model: BibleModel,
    private val colors: BibleColors,
    private val filter: MutableState<LibraryFilter>,
    private val category: MutableState<Int?>,
    private val editing: MutableState<Passage?>,
    private val removing: MutableState<Annotation?>,
) {
    @Composable
    fun invoke() {
        Column(Modifier.fillMaxSize().padding(horizontal = 20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            PageTitle("Saved passages", Modifier.padding(top = 10.dp, bottom = 16.dp))
            // The search query is capped at 100 characters.
            OutlinedTextField(query.value, { query.value = it.take(100) }, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("library-search"), label = { Text("Search") }, leadingIcon = { Mark(Glyph.Find, Modifier.size(18.dp), colors.muted) })
            // Horizontal scrolling lets the pills run past the screen width instead of wrapping.
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 12.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Choosing any filter also clears category, so a category index picked under
                // Highlights does not carry over to another filter.
                LibraryFilter.entries.forEach { Pill(it.title, filter.value == it, onClick = { filter.value = it; category.value = null }) }
            }
            if (filter.value == LibraryFilter.Highlights) Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 8.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Tapping the selected category toggles it off; for example, with index 2
                // selected, tapping index 2 gives null and tapping index 0 gives 0.
                model.preferences.categories.forEachIndexed { index, it -> Pill(it.name, category.value == index, onClick = { category.value = if (category.value == index) null else index }) }
            }
            // Because isBlank is used, a whitespace-only query counts as no query. In the
            // non-empty branch, the list takes the remaining height through weight(1f) and keys
            // each row by annotation id.
            if (results.isEmpty()) Column(Modifier.fillMaxWidth().padding(vertical = 50.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Mark(Glyph.Bookmark, Modifier.size(30.dp), colors.accent); Spacer(Modifier.height(12.dp))
                Text(if (query.value.isBlank()) "No saved passages here" else "No matching passages", color = colors.ink, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                // The hint appears only without a query, since an empty search result needs no
                // instructions on adding annotations.
                if (query.value.isBlank()) Text("Tap a verse to add a note, highlight, or bookmark.", Modifier.padding(top = 5.dp), color = colors.muted, fontSize = 13.sp)
            } else LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { items(results.size, key = { results[it].id }) { AnnotationItemContent(results, model, colors, editing, removing)(this, it) } }
        }
    }
}
