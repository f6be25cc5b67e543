/*
 * Renders one step of a three-step finder, picking the layout from the FindBy level passed in. The
 * book step toggles testament and lists that testament's books, the chapter step shows a grid of
 * chapter numbers for the chosen book, and the verse step shows the verse numbers of the loaded
 * chapter. Choices are written into mutable states shared with the caller, and choosing a chapter
 * moves stage to Verse. Opening a reference always goes through app.open, and the verse grid
 * depends on chapterContent and chapterError being filled elsewhere.
 */
package co.zalvotra.bible

import androidx.compose.animation.AnimatedContentScope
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.SoftwareKeyboardController

// Content of each finder step: pick a book, then a chapter, then a verse.
internal class FinderLevelContent(
  private val book: MutableState<String>,
  private val chapter: MutableIntState,
  private val stage: MutableState<FindBy>,
  private val keyboard: SoftwareKeyboardController?,
  private val colors: BibleColors,
  private val testament: MutableIntState,
  private val app: BibleModel,
  private val ref: Ref,
  private val code: String,
  private val chapterContent: MutableState<ChapterContent?>,
  private val chapterError: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, level: FindBy): Unit = when (level) {
    FindBy.Book -> Column(
      modifier = Modifier.fillMaxSize(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
      ) {
        val oldSelected = testament.intValue == 0
        // Keyed on the state object, so the same click lambda is reused across recompositions.
        val onOld = remember(testament) { { testament.intValue = 0 } }
        Pill("Old Testament", oldSelected, Modifier.weight(1f), onClick = onOld)
        val newSelected = testament.intValue == 1
        val onNew = remember(testament) { { testament.intValue = 1 } }
        Pill("New Testament", newSelected, Modifier.weight(1f), onClick = onNew)
      }
      // The first 39 books form the Old Testament.
      val testamentBooks = if (testament.intValue == 0) books.take(39) else books.drop(39)
      LazyColumn(
        modifier = Modifier.fillMaxSize().padding(top = 9.dp),
        contentPadding = PaddingValues(bottom = 14.dp),
      ) {
        // Keying by book code keeps item identity stable when the list switches between
        // testaments.
        items(testamentBooks.size, key = { testamentBooks[it].code }) { with(BookItemContent(testamentBooks, book, chapter, stage, keyboard, colors)) { invoke(it) } }
      }
    }
    FindBy.Chapter -> Column(
      modifier = Modifier.fillMaxSize(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // getValue throws if book.value is not a known code, so a book must be chosen before stage
      // reaches Chapter.
      val title = "Open ${booksByCode.getValue(book.value).name}"
      // Opens the chosen book at chapter 1, verse 1, skipping the chapter and verse grids.
      val onOpen = remember(app, book) { { app.open(Ref(book.value, 1, 1)) } }
      ActionRow(Glyph.Book, title, "Start at chapter 1", action = onOpen)
      Spacer(Modifier.height(10.dp))
      // A chapter count of 50 yields the numbers 1 through 50; a missing count throws.
      val chapters =
        (1..app.catalog.chapterCounts.getValue(book.value)).toList()
      // Stores the chosen chapter, then advances to the verse step.
      val onChapter = remember(chapter, stage) {
        { it: Int ->
          chapter.intValue = it
          stage.value = FindBy.Verse
        }
      }
      NumberGrid(chapters, 6, "find-chapter", onClick = onChapter)
    }
    FindBy.Verse -> Column(
      modifier = Modifier.fillMaxSize(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      val title = "Open ${ref.chapterName}"
      // Opens ref as given, so it is expected to name the chapter selected in the earlier steps.
      val onFirst = remember(app, ref) { { app.open(ref) } }
      ActionRow(Glyph.Book, title, "Start at the first verse", action = onFirst)
      Spacer(Modifier.height(10.dp))
      val content = chapterContent.value
      // Null content gives an empty list, which shows the spinner below.
      val verses: List<Int> = content?.verses?.map { it.ref.verse } ?: emptyList()
      // The error message takes precedence; otherwise the spinner shows while no verse numbers are
      // available.
      if (chapterError.value) Text("Verse choices require a connection to $code.", color = colors.muted)
      else if (verses.isEmpty()) CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
      else {
        // chapter.intValue is read when a verse is clicked, so the lambda sees the current
        // chapter.
        val onVerse = remember(app, book, chapter) {
          { verse: Int -> app.open(Ref(book.value, chapter.intValue, verse)) }
        }
        // Lays the verse numbers out six per row.
        NumberGrid(verses, 6, "find-verse", onClick = onVerse)
      }
    }
  }
}
