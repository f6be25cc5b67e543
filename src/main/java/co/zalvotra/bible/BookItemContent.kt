/*
 * Draws one row of a lazy book list: the book name fills the width, a right-pointing mark sits at
 * the end, and a hairline follows the row. Tapping the row runs a FinderBookClick, which writes
 * the chosen book into the finder's shared state.
 */
package co.zalvotra.bible

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class BookItemContent(
	private val items: List<Any?>,
	private val bookState: MutableState<String>,
	private val chapterState: MutableIntState,
	private val stageState: MutableState<FindBy>,
	private val keyboard: SoftwareKeyboardController?,
	private val colors: BibleColors,
) {
	@Composable
	fun LazyItemScope.invoke(index: Int) {
			// Each entry of items must be a Book, because any other value makes this cast throw.
			val book = items[index] as Book
			Row(
				Modifier
					.fillMaxWidth()
					.height(49.dp)
					.testTag("find-book-${book.code}")
					.clickable(role = Role.Button, onClick = remember(bookState, book, chapterState, stageState, keyboard) {
						FinderBookClick(book, keyboard, bookState, chapterState, stageState)
					})
					.padding(horizontal = 9.dp),
				horizontalArrangement = Arrangement.Start,
				verticalAlignment = Alignment.CenterVertically,
			) {
				// weight(1f) gives the name all the width that the fixed-size mark leaves free.
				Text(
					text = book.name,
					color = colors.ink,
					fontSize = 16.sp, modifier = Modifier.weight(1f),
				)
				Mark(
					glyph = Glyph.Right,
					modifier = Modifier.size(16.dp),
					tint = colors.faint,
				)
			}
			Hairline()
	}
}
