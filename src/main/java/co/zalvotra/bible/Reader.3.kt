package co.zalvotra.bible

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import java.util.concurrent.CancellationException

/** Pixels of [text] visible in the vertical viewport [min]..[max], measured from its bottom
 *  edge at [y] + [value]; never negative. */
internal fun visibleTextPixels(text: RowText, y: Int, value: Int, min: Int, max: Int): Float {
    // The bottom edge sits at y + value, lifted by text.bottom. With y=100, value=50,
    // text.bottom=20 and height 40, the text spans 90..130, so a 0..120 viewport shows 30 pixels.
    val bottom = (y + value - text.bottom).toFloat()
    val top = bottom - text.height
    // Clamping keeps text wholly outside the viewport at 0 instead of a negative overlap.
    return (minOf(bottom, max.toFloat()) - maxOf(top, min.toFloat())).coerceAtLeast(0f)
}

/** Returns the cached chapter for ([book], [chapter]), loading and caching it on a miss;
 *  a failed load is cached with its message. */
internal suspend fun SnapshotStateMap<Pair<String, Int>, Loaded>.ensure(
    provider: TranslationProvider, book: String, chapter: Int,
): Loaded {
    val key = book to chapter
    // A cached failure also returns here, so a failed chapter is not reloaded while its entry
    // stays in the map.
    this[key]?.let { return it }
    val loaded = try {
        Loaded(provider.load(book, chapter))
    } catch (e: CancellationException) {
        throw e // never cache cancellation as a loaded value
    } catch (e: Exception) {
        Loaded(null, e.localizedMessage ?: "This chapter could not be loaded.")
    }
    // Failures are stored too, so the message shows without retrying each time.
    this[key] = loaded
    return loaded
}

/** Manual toggle. Stopping sets [autoHide]; starting clears it when the auto-hide
 *  preference is on. */
private fun toggleAutoscroll(model: BibleModel, preferences: Preferences, autoHide: MutableState<Boolean>) {
    if (model.autoscrolling) {
        model.stopAutoscroll()
        autoHide.value = true
    } else {
        model.startAutoscroll()
        if (preferences.autoHide) autoHide.value = false
    }
}

// MARK: - Paragraphs & view mode

/** The first heading (verse 0) at or after [from], or null if there is none. */
internal fun List<Ref>.dropViewNextHeading(from: Int): Ref? {
    // A negative [from] throws on indexing; [from] at or past size returns null.
    var i = from
    while (i < size) {
        if (this[i].verse == 0) return this[i]
        i++
    }
    return null
}

// MARK: - Heading

@Composable
internal fun ChapterHeading(model: BibleModel, ref: Ref, showTitle: Boolean) {
    val c = LocalBibleColors.current
    if (!showTitle) {
        Spacer(Modifier.height(14.dp))
        return
    }
    Column(
        Modifier.fillMaxWidth()
            .padding(horizontal = model.preferences.margin.dp)
            .padding(top = 23.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Locale.ROOT keeps the uppercasing the same whatever the device locale.
        Eyebrow(ref.bookName.uppercase(Locale.ROOT))
        Spacer(Modifier.height(4.dp))
        Text(
            "Chapter ${ref.chapter}", color = c.ink, fontSize = 34.sp,
            fontFamily = scriptureSerif, lineHeight = 40.sp,
        )
        Spacer(Modifier.height(13.dp))
        Box(Modifier.width(39.dp).height(2.dp).background(c.accent))
    }
}
