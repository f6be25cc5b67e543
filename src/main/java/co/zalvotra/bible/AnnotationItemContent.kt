/*
 * Renders one entry of a lazy annotation list as a rounded, clickable row, given the list scope
 * and an index into the held items. The index selects an annotation, and its optional category
 * number is resolved against the model's preferences. Row clicks, edit and delete each go to a
 * handler object; the edit and delete handlers receive the caller's shared editing and removing
 * states.
 */
package co.zalvotra.bible

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One card of the Annotations list: passage label, note preview (falling back to the snippet, then the
 * category name), an optional category swatch, and edit/delete controls. */
internal class AnnotationItemContent(
    private val items: List<Annotation>,
    private val app: BibleModel,
    private val colors: BibleColors,
    private val editing: MutableState<Passage?>,
    private val removing: MutableState<Annotation?>,
) {
    /**
     * The index must lie within items, since items[index] throws otherwise.
     */
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        val annotation = items[index]
        // getOrNull turns a category number outside the preferences list into null, just as a
        // missing category does.
        val category = annotation.category?.let { app.preferences.categories.getOrNull(it) }
        with(scope) {
            // The click handler is remembered with app and annotation as keys, so the same
            // instance is reused across recompositions until either key changes.
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(colors.panel)
                .clickable(onClick = remember(app, annotation) { AnnotationClickHandler(app, annotation) })
                .padding(start = 13.dp, top = 9.dp, end = 0.dp, bottom = 9.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the text column whatever width is left after the swatch and the
                // two controls, so long text is ellipsized instead of crowding out the controls.
                Column(Modifier.weight(1f).padding(end = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(annotation.passage.label, color = colors.ink, fontSize = 21.sp, fontFamily = scriptureSerif)
                    // Whitespace-only counts as blank: a blank note with snippet "In the
                    // beginning" shows the snippet, and if both are blank and no category
                    // resolves, "Bookmark" appears.
                    Text(annotation.note.ifBlank { annotation.snippet.ifBlank { category?.name ?: "Bookmark" } }, color = colors.muted, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                // The swatch is drawn only when a category resolved.
                category?.let { Box(Modifier.size(9.dp).clip(RoundedCornerShape(8.dp)).background(hexColor(it.color))) }
                // Each description includes the passage label, so every row's controls can be told
                // apart by accessibility services.
                IconControl(Glyph.Pen, "Edit ${annotation.passage.label}", action = remember(annotation) { AnnotationEditHandler(annotation, editing) })
                IconControl(Glyph.Close, "Delete ${annotation.passage.label}", action = remember(annotation) { AnnotationDeleteHandler(annotation, removing) })
            }
        }
    }
}
