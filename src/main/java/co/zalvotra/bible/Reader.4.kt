package co.zalvotra.bible

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws one scripture verse with its highlights and optional heading.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ScriptureVerse(
    verse: Verse,
    preferences: Preferences,
    translation: String,
    annotations: List<Annotation>,
    selectedPassage: Passage?,
    onTextLayout: (TextLayoutResult, Float) -> Unit,
    onTap: () -> Unit
) {
    val colors = LocalBibleColors.current
    val selected = selectedPassage?.overlaps(verse) == true
    val visibleAnnotations = remember(annotations, verse.ref, verse.end, translation) {
        // Reversed before filtering, so the first annotation in the list is the last style added.
        // A blank snippet covers the whole verse and shows in any translation. A snippet with text
        // shows only in its own translation.
        annotations.asReversed().filter { highlight ->
            highlight.category != null &&
                highlight.passage.overlaps(verse) &&
                (highlight.snippet.isBlank() || highlight.translation == translation)
        }
    }
    val font = readerFont(preferences.font)
    // The two trailing spaces are part of the prefix length used for highlight offsets.
    val verseNumber = if (preferences.verseNumbers) "${verse.number}  " else ""
    val annotated = remember(verse, colors, verseNumber, visibleAnnotations, preferences.categories, preferences.fontSize) {
        buildAnnotatedString {
            withStyle(
                SpanStyle(
                    color = colors.accent,
                    fontSize = (preferences.fontSize * 0.56f).sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.SansSerif,
                    baselineShift = BaselineShift.Superscript
                )
            ) { append(verseNumber) }
            // '\uE000' and '\uE001' mark the start and end of an italic span in the marked text.
            var spanStart = -1
            verse.markedText.forEach { char ->
                when (char) {
                    '\uE000' -> spanStart = length
                    '\uE001' -> {
                        // A close marker with no open marker, or an empty span, adds no italic. An
                        // open marker that is never closed leaves the text upright.
                        if (spanStart in 0 until length) {
                            addStyle(SpanStyle(fontStyle = FontStyle.Italic), spanStart, length)
                            spanStart = -1
                        }
                    }
                    else -> append(char)
                }
            }
            visibleAnnotations.forEach { highlight ->
                val start = if (highlight.snippet.isBlank()) 0 else verse.text.indexOf(highlight.snippet)
                // A category index outside the preference list gives null, and that highlight is
                // dropped.
                val category = highlight.category?.let { preferences.categories.getOrNull(it) }
                if (category != null && start >= 0) {
                    val textColor = accessibleAccent(hexColor(category.color), colors.bg, colors.dark)
                    addStyle(
                        SpanStyle(color = textColor),
                        verseNumber.length + start,
                        if (highlight.snippet.isBlank()) length else verseNumber.length + start + highlight.snippet.length
                    )
                }
            }
        }
    }
    val bottomSpacing = if (verse.inPoetry) 4.dp else 9.dp
    // This is the same value as the bottom spacing in pixels: 4dp in poetry, 9dp otherwise.
    val poetryIndent = with(LocalDensity.current) { bottomSpacing.toPx() }

    // A tap and a long press both call onTap.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind {
                // Accent bar in the left margin for selected verses.
                if (selected) {
                    // The bar sits 7dp left of the padded content. A margin of 16 puts it at 9dp.
                    val x = (preferences.margin - 7).dp.toPx()
                    val inset = 3.dp.toPx()
                    drawLine(
                        color = colors.accent,
                        start = Offset(x, inset),
                        end = Offset(x, size.height - inset),
                        strokeWidth = 2.dp.toPx()
                    )
                }
            }
            .padding(horizontal = preferences.margin.dp)
            .testTag("verse-${verse.ref.key}")
            .semantics { this.selected = selected }
            .combinedClickable(onClick = onTap, onLongClick = onTap)
            .padding(
                top = if (verse.style in listOf("p", "m", "pi")) 9.dp else 0.dp,
                bottom = bottomSpacing
            )
    ) {
        if (verse.title.isNotBlank() && preferences.headings) {
            Text(
                text = verse.title,
                modifier = Modifier.padding(bottom = 7.dp),
                color = colors.muted,
                fontSize = 16.sp,
                fontStyle = FontStyle.Italic,
                fontFamily = font,
                lineHeight = 22.sp
            )
        }
        Text(
            text = annotated,
            modifier = Modifier.testTag("scripture-text-${verse.ref.key}"),
            color = if (colors.dark) Color.White else Color.Black,
            fontSize = preferences.fontSize.sp,
            fontWeight = if (preferences.bold) FontWeight.SemiBold else FontWeight.Normal,
            fontFamily = font,
            lineHeight = (preferences.fontSize * preferences.lineSpace).sp,
            onTextLayout = { onTextLayout(it, poetryIndent) }
        )
    }
}

/**
 * Both verse ranges are inclusive. For example, passage 3–5 overlaps verse 5–6 because 3 ≤ 6 and 5
 * ≥ 5.
 */
private fun Passage.overlaps(verse: Verse) =
    ref.book == verse.ref.book && ref.chapter == verse.ref.chapter && ref.verse <= verse.end && end >= verse.ref.verse
