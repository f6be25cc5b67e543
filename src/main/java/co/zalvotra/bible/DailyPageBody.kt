/*
 * Renders the verse-of-the-day page as one centered, scrollable column whose whole content fades
 * with the opacity animation. The shared result and error states pick what fills the middle: the
 * verse text, an "unavailable" message, or a spinner while the load is still pending. In intro
 * mode the read button is hidden and the attribution is plain text; otherwise the button opens the
 * span's start through the model, and the attribution links out.
 */
package co.zalvotra.bible

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class DailyPageBody(
    private val opacity: Animatable<Float, AnimationVector1D>,
    private val colors: BibleColors,
    private val span: CanonSpan?,
    private val translation: String,
    private val intro: Boolean,
    private val app: BibleModel,
    private val selection: DailySelection?,
    private val uri: UriHandler,
    private val result: MutableState<ChapterContent?>,
    private val error: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: BoxWithConstraintsScope,
    ) {
        // Reading opacity inside graphicsLayer applies the fade at draw time. Because heightIn
        // follows verticalScroll, content is at least viewport-tall, so Arrangement.Center centers
        // short passages while long ones scroll.
        Column(
            Modifier.widthIn(max = 600.dp).fillMaxWidth().graphicsLayer { alpha = opacity.value }.verticalScroll(rememberScrollState()).heightIn(min = scope.maxHeight).padding(vertical = 22.dp, horizontal = 28.dp), Arrangement.Center, Alignment.CenterHorizontally
        ) {
            Art(58)
            Spacer(Modifier.height(27.dp))
            Eyebrow("VERSE OF THE DAY")
            Spacer(Modifier.height(17.dp))
            // A null result gives an empty list, so the spinner case can still be told apart from
            // a loaded result by checking result directly.
            val verses = result.value?.verses ?: emptyList()
            if (verses.isNotEmpty()) {
                // Each verse's lines are trimmed and the verses are joined by newlines. More than
                // two verses switches to the smaller size, so three verses get 27sp/38sp and two
                // get 31sp/42sp.
                Text(
                    verses.joinToString("\n") { it.text.lineSequence().joinToString("\n") { it.trim() } }, Modifier.testTag("daily-scripture"), colors.ink, fontFamily = scriptureSerif, fontSize = if (verses.size > 2) 27.sp else 31.sp, lineHeight = if (verses.size > 2) 38.sp else 42.sp, textAlign = TextAlign.Center
                )
            } else if (error.value || result.value != null) {
                // Covers both a failed load and a loaded result that has no verses.
                Text("This passage is unavailable in the selected translation.", color = colors.muted, textAlign = TextAlign.Center)
            } else {
                // Shown only while result is null and no error is set.
                CircularProgressIndicator(Modifier.size(26.dp))
            }
            Spacer(Modifier.height(19.dp))
            span?.let { Text("${it.label}  ·  $translation", color = colors.accent, fontSize = 14.sp, textAlign = TextAlign.Center) }
            if (!intro) {
                Spacer(Modifier.height(24.dp))
                // Stays disabled until verses exist, and a tap does nothing if span is null.
                GreenButton("Read the passage", enabled = verses.isNotEmpty()) { span?.start?.let(app::open) }
            }
            // Attribution appears only for a non-null selection flagged online.
            selection?.takeIf { it.online }?.let {
                if (intro) Text("Powered by BibleGateway.com", Modifier.padding(top = 12.dp), color = colors.faint, fontSize = 11.sp)
                else TextButton({ uri.openUri("https://www.biblegateway.com/landing/votd/") }) {
                    Text(
                        "Powered by BibleGateway.com", color = colors.faint, fontSize = 12.sp
                    )
                }
            }
        }
    }
}
