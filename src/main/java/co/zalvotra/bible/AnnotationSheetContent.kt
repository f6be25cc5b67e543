/*
 * Renders a scrollable panel for editing the annotation on one passage. From top to bottom, the
 * user can move the passage's end verse, toggle a bookmark, write a note, pick a highlight
 * category for the whole verse or an exact phrase, mark the verses read, or jump to the library.
 * The caller owns every piece of mutable state the panel reads: end verse, menu flag, quote text
 * and text mode. Each annotation edit calls model.save with a copy of the annotation that was
 * passed in, so a change appears only once the caller recomposes with the saved annotation.
 */
package co.zalvotra.bible

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AnnotationSheetContent(
    annotation: Annotation,
    model: BibleModel,
    passage: Passage,
    quoteValid: Boolean,
    quote: MutableState<String>,
    dismiss: () -> Unit,
    colors: BibleColors,
    end: MutableIntState,
    menu: MutableState<Boolean>,
    options: List<Int>,
    onRangeChange: (Passage) -> Unit,
    initial: Passage,
    textMode: MutableState<Boolean>,
    translation: String
) {
    // The height is capped at 670dp and the column scrolls, so tall content such as long notes or
    // an open quote field scrolls inside the panel instead of growing it.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 670.dp)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp)
            .padding(bottom = 23.dp)
            .testTag("annotation-sheet")
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Eyebrow("ANNOTATIONS")
                Text(
                    passage.label,
                    color = colors.ink,
                    fontSize = 25.sp,
                    fontFamily = scriptureSerif,
                    lineHeight = 35.sp
                )
            }
            IconControl(Glyph.Close, "Close annotations", "annotations-close", action = dismiss)
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Box(Modifier.weight(1f)) {
                // The pill only flips the caller's menu flag; the DropdownMenu below reads that
                // same flag to decide whether it is expanded.
                Pill(
                    "End at verse ${end.intValue}",
                    selected = false,
                    Modifier
                        .fillMaxWidth()
                        .testTag("annotation-end")
                ) { menu.value = true }
                DropdownMenu(
                    expanded = menu.value,
                    onDismissRequest = { menu.value = false }
                ) {
                    // Each choice closes the menu, stores the chosen verse in end, and reports a
                    // new Passage built from initial.ref and that verse. The range is always
                    // rebuilt from the initial reference, not from the passage currently shown.
                    options.forEach { option ->
                        DropdownMenuItem(
                            text = { Text(option.toString()) },
                            onClick = {
                                menu.value = false
                                end.intValue = option
                                onRangeChange(Passage(initial.ref, option))
                            }
                        )
                    }
                }
            }
            // The label and selected state follow annotation.bookmark, so they change only after
            // the saved copy comes back from the caller.
            Pill(
                if (annotation.bookmark) "Bookmarked" else "Bookmark",
                selected = annotation.bookmark,
                Modifier
                    .weight(1f)
                    .testTag("annotation-bookmark")
            ) { model.save(annotation.copy(bookmark = !annotation.bookmark)) }
        }
        Spacer(Modifier.height(12.dp))
        // Every keystroke saves the note right away. Input is cut to its first 50000 characters,
        // and anything past that is dropped without a message.
        OutlinedTextField(
            annotation.note,
            { model.save(annotation.copy(note = it.take(50000))) },
            Modifier
                .fillMaxWidth()
                .testTag("annotation-note"),
            label = { Text("Notes on this passage") },
            supportingText = { Text("Private to this device.") },
            maxLines = 5,
            minLines = 2
        )
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Highlight",
                modifier = Modifier.weight(1f),
                color = colors.ink,
                fontWeight = FontWeight.SemiBold
            )
            // Clear appears only while a category is set. It blanks snippet and translation along
            // with the category, so a later whole-verse highlight keeps no stale phrase.
            if (annotation.category != null) {
                TextButton(onClick = {
                    model.save(
                        annotation.copy(
                            category = null,
                            snippet = "",
                            translation = ""
                        )
                    )
                }) { Text("Clear") }
            }
        }
        // Specific-text highlighting is offered only when the passage ends on its starting verse.
        val wholeVerse = passage.end == passage.ref.verse
        // For example, a passage starting and ending at verse 4 shows the mode pills, while one
        // running from verse 4 to 6 hides them and the quote field.
        if (wholeVerse) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top
            ) {
                Pill(
                    "Entire verse",
                    selected = !textMode.value,
                    Modifier.weight(1f)
                ) { textMode.value = false }
                Pill(
                    "Specific text",
                    selected = textMode.value,
                    Modifier.weight(1f)
                ) { textMode.value = true }
            }
            if (textMode.value) {
                Spacer(Modifier.height(8.dp))
                // The phrase is capped at 2000 characters. The error state shows only for a
                // non-empty phrase that the caller's quoteValid rejects, so an empty field is
                // never flagged.
                OutlinedTextField(
                    quote.value,
                    { quote.value = it.take(2000) },
                    Modifier.fillMaxWidth().testTag("annotation-quote"),
                    label = { Text("Exact phrase") },
                    supportingText = { Text("Matches will be highlighted in this passage.") },
                    isError = quote.value.isNotEmpty() && !quoteValid,
                    maxLines = 3
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.Top
        ) {
            // One equal-width swatch is drawn per category, and its list index is the value stored
            // in annotation.category.
            model.preferences.categories.forEachIndexed { index, category ->
                val color = hexColor(category.color)
                val shape = RoundedCornerShape(10.dp)
                Box(
                    Modifier
                        .weight(1f)
                        .height(45.dp)
                        .clip(shape)
                        .background(color.copy(alpha = .22f))
                        .border(
                            1.dp,
                            if (annotation.category == index) color else colors.border,
                            shape
                        )
                        .testTag("highlight-$index")
                        .accessible(category.name)
                        .clickable(enabled = !textMode.value || quoteValid) {
                            model.save(
                                annotation.copy(
                                    category = index,
                                    snippet = if (textMode.value) quote.value else "",
                                    translation = if (textMode.value) translation else ""
                                )
                            )
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // The selected category shows a check on its tinted background. Every other
                    // category shows a small swatch in full color, while the box behind it uses
                    // the same color at 22% alpha.
                    if (annotation.category == index) {
                        Mark(Glyph.Check, tint = colors.ink)
                    } else {
                        Box(
                            Modifier
                                .size(13.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(color)
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(11.dp))
        Hairline()
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Only verses of the chapter that fall inside the passage are marked. For example,
            // completions of 1, 0.5 and 1 pass true, while completions all at 1 pass false.
            TextButton(onClick = {
                val verses = model.catalog
                    .canonicalVerses(passage.ref.book, passage.ref.chapter)
                    .filter { passage.contains(it) }
                // Marks the verses read unless every one of them is already complete.
                model.mark(verses, verses.any { model.completion(it) < 1f })
            }) { Text("Mark read") }
            // The panel is dismissed before navigating, so it is not left open over the library
            // screen.
            TextButton(onClick = {
                dismiss()
                model.show(Screen.Library)
            }) { Text("Library") }
        }
    }
}
