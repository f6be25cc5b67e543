/*
 * Checks a typed reference and either opens the Reader at it or sets an error message, with a
 * pending flag blocking repeat submits. The parse and catalog checks run at once, and only then is
 * the chapter loaded in a coroutine. If the verse is absent, the finder moves to its verse stage
 * on that book and chapter.
 */
package co.zalvotra.bible

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The finder's submit: parses the query and opens the Reader there, or shows why it cannot. The Go
 * key and the submit control share it.
 */
internal class FinderSubmitAction(
    private val app: BibleModel,
    private val scope: CoroutineScope,
    private val pending: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val error: MutableState<String?>,
    private val translation: String,
    private val keyboard: SoftwareKeyboardController?,
    private val selectedBook: MutableState<String>,
    private val selectedChapter: MutableIntState,
    private val stage: MutableState<FindBy>,
) : () -> Unit {
    override fun invoke() {
        // A second press while a load runs is ignored, because pending is cleared only in the
        // finally below.
        if (pending.value) return
        val parsed = parseReference(query.value)
        if (parsed == null) {
            error.value = "Enter a reference such as John 3:16."
            return
        }
        if (app.catalog.chapterSizes[parsed.book to parsed.chapter] == null) {
            error.value = "This chapter is unavailable."
            return
        }
        pending.value = true
        scope.launch {
            try {
                val target = app.scripture.provider(translation).load(parsed.book, parsed.chapter)
                if (target.at(parsed.verse) == null) {
                    val nearest = target.nearest(parsed.verse)
                    // At or below the last verse's end with a nearest verse, the number counts as
                    // omitted; otherwise, asking 40 where the last verse ends at 36 gives "ends at
                    // verse 36", and an empty chapter gives 0.
                    error.value = if (parsed.verse <= (target.verses.lastOrNull()?.end ?: 0) && nearest != null) {
                        "Verse ${parsed.verse} is omitted in $translation. Choose verse ${nearest.ref.verse} below."
                    } else {
                        "This chapter ends at verse ${target.verses.lastOrNull()?.end ?: 0}."
                    }
                    selectedBook.value = parsed.book
                    selectedChapter.intValue = parsed.chapter
                    stage.value = FindBy.Verse
                    return@launch
                }
                keyboard?.hide()
                app.open(parsed)
            } catch (failure: CancellationException) {
                // Cancellation is rethrown so the scope still stops, and any other failure becomes
                // a message.
                throw failure
            } catch (_: Exception) {
                error.value = "Could not load this chapter in $translation."
            } finally {
                // Runs on every path, including the return@launch and a rethrown cancellation.
                pending.value = false
            }
        }
    }
}
