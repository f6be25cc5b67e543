/*
 * Handles a tap on a book in the finder by selecting the book and moving the finder to its next
 * stage.
 */
package co.zalvotra.bible

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class FinderBookClick(
	private val book: Book,
	private val keyboard: SoftwareKeyboardController?,
	private val bookState: MutableState<String>,
	private val chapterState: MutableIntState,
	private val stageState: MutableState<FindBy>,
) : () -> Unit {
	override fun invoke() {
			bookState.value = book.code
			chapterState.intValue = 1
			// Single-chapter books skip the chapter choice and go straight to verses, with the
			// chapter already set to 1.
			stageState.value = if (book.singleChapter) FindBy.Verse else FindBy.Chapter
			keyboard?.hide()
	}
}
