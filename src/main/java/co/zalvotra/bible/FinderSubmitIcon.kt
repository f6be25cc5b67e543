/*
 * Renders the finder's submit icon, labelled "Open reference" and tagged find-submit. Its action
 * is a FinderSubmitAction built from the model, the coroutine scope, the keyboard and the finder's
 * shared query, error, pending, book, chapter and stage states.
 */
package co.zalvotra.bible

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

@Composable
fun FinderSubmitIcon(
	queryState: MutableState<String>,
	errorState: MutableState<String?>,
	app: BibleModel,
	scope: CoroutineScope,
	code: String,
	bookState: MutableState<String>,
	chapterState: MutableIntState,
	stageState: MutableState<FindBy>,
	keyboard: SoftwareKeyboardController?,
	pendingState: MutableState<Boolean>,
) {
	IconControl(
		glyph = Glyph.Arrow,
		label = "Open reference",
		testTag = "find-submit",
		action = remember(queryState, errorState, app, scope, code, bookState, chapterState, stageState, keyboard) {
			FinderSubmitAction(app, scope, pendingState, queryState, errorState, code, keyboard, bookState, chapterState, stageState)
		},
	)
}
