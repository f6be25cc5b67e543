package co.zalvotra.bible

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Any unrecognized font name falls back to scriptureSerif.
 */
private fun readerFont(name: String) = when (name) {
    "Sans Serif" -> FontFamily.SansSerif
    "Noto Serif" -> FontFamily.Serif
    else -> scriptureSerif
}

@Composable
private fun scrollCalibration(
    model: BibleModel,
    translation: String,
    viewportWidth: Int,
    preferences: Preferences,
): ScrollCalibration {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val baseTextStyle = LocalTextStyle.current
    // Samples the first 12 verses of John 1 to measure how text wraps with the current settings.
    val sample = remember(model.catalog, translation) {
        model.catalog.offline(translation, "JHN", 1).verses.take(12)
    }
    // Every setting that changes wrapping must be a key here, or the calibration keeps stale
    // numbers.
    return remember(
        measurer,
        viewportWidth,
        density,
        baseTextStyle,
        sample,
        preferences.font,
        preferences.fontSize,
        preferences.lineSpace,
        preferences.margin,
        preferences.bold,
        preferences.verseNumbers,
    ) {
        // Verse numbers are included only when shown, so they count toward wrapped height.
        val text = sample.joinToString("\n") { verse ->
            if (preferences.verseNumbers) "${verse.number}  ${verse.text}" else verse.text
        }
        // Text is laid out no wider than 720dp less both margins, and never narrower than 36px. At
        // density 3 with a 1080px viewport and margin 16, that is 1080 - 2 * 48 = 984px.
        val contentWidth = (
            viewportWidth.coerceAtMost(with(density) { 720.dp.roundToPx() }) -
                with(density) { preferences.margin.dp.roundToPx() } * 2
            ).coerceAtLeast(36)
        val measured = measurer.measure(
            text = AnnotatedString(text),
            style = baseTextStyle.copy(
                fontSize = preferences.fontSize.sp,
                fontWeight = if (preferences.bold) FontWeight.SemiBold else FontWeight.Normal,
                fontFamily = readerFont(preferences.font),
                lineHeight = (preferences.fontSize * preferences.lineSpace).sp,
            ),
            constraints = Constraints(maxWidth = contentWidth),
        )
        // Each sample verse adds a further 9dp on top of the measured text height.
        val commasPerVerse = with(density) { 9.dp.toPx() }
        ScrollCalibration(
            sample.sumOf { it.words },
            measured.size.height + sample.size * commasPerVerse,
        )
    }
}

@Composable
fun ReaderPage(app: BibleModel) {
    // The index is rebuilt off the main thread whenever the translation changes.
    key(app.translation) {
        val translation = app.translation
        // Because key() drops this state when the translation changes, the index resets to null
        // and the spinner shows instead of the previous translation's index.
        val index by produceState<ReaderIndex?>(null, translation) {
            value = withContext(Dispatchers.IO) {
                buildReaderIndex(app, translation)
            }
        }
        // Copied to a local so the null check smart-casts the delegated value.
        val loadedIndex = index
        if (loadedIndex == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(28.dp))
            }
        } else {
            ScriptureReader(app, loadedIndex, translation)
        }
    }
}
