/*
 * Compose UI for the home tab: a custom navigation bar item, the home page, a reusable action row
 * and the verse-of-the-day page. HomePage reads the current anchor, translation and
 * app.progressVersion from BibleModel. It caches chapter and overall coverage keyed on that
 * version and passes the figures to ContinueCard. DailyPage loads the verses of the daily span
 * asynchronously into remembered state. It then hands that state, together with an entrance
 * Animatable, to DailyPageBody for display.
 */
package co.zalvotra.bible

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException

/**
 * A tab-role clickable column whose selected flag is also exposed to accessibility through
 * semantics. The color argument tints both glyph and label, so the caller decides how selected and
 * unselected items differ in color.
 */
@Composable
fun NavigationBarItemCustom(
    label: String,
    glyph: Glyph,
    selected: Boolean,
    color: Color,
    modifier: Modifier,
    tap: () -> Unit,
) {
    // The accent is used only for the 10% tinted pill behind the glyph when selected, independent
    // of the color parameter.
    val accentColor = LocalBibleColors.current.accent
    Column(
        modifier = modifier
            .height(65.dp)
            .clickable(role = Role.Tab, onClick = tap)
            .semantics { this.selected = selected },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .width(50.dp)
                .height(28.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(if (selected) accentColor.copy(alpha = 0.1f) else Color.Transparent),
            contentAlignment = Alignment.Center
        ) {
            Mark(glyph, Modifier.size(19.dp), color)
        }
        Spacer(Modifier.height(3.dp))
        Text(
            text = label, color = color, fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/** Home: the continue-reading card, Bible progress strips and verse of the day. */
@Composable
fun HomePage(app: BibleModel, selection: DailySelection?) {
    val colors = LocalBibleColors.current
    val windowHeight = LocalWindowInfo.current.containerSize.height
    // The window height in pixels is converted to dp before comparing, and the comparison is
    // strict: 1400 px at density 2.0 is exactly 700 dp and is not compact. Compact mode tightens
    // spacing throughout the page and the card.
    val compact = with(LocalDensity.current) { windowHeight.toDp() } < 700.dp
    val anchor = app.anchor
    val ref = anchor.ref
    val translation = app.translation
    val version = app.progressVersion
    // The chapter coverage is recomputed only when the progress version, book or chapter changes.
    // Coverage updates therefore appear only if app.progressVersion changes along with them.
    val progress = remember(version, ref.book, ref.chapter) {
        app.coverage(ref.book, ref.chapter)
    }
    // This is keyed on the version alone, so the overall figure stays cached across anchor moves.
    val overall = remember(version) { app.coverage() }
    // Preview text comes from the offline copy of the chapter.
    val verseText = remember(ref, translation) {
        // The result is null when the offline chapter has no entry for the anchor verse, and the
        // card then omits the preview.
        app.catalog.offline(translation, ref.book, ref.chapter).at(ref.verse)?.text
    }
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PageHeader("Bible App") {
            IconControl(
                Glyph.Settings, "Settings", "home-settings",
            ) { app.show(Screen.Settings) }
        }
        // The pane takes the height left under the header, and its inner column scrolls when
        // content exceeds it.
        Pane(Modifier.weight(1f)) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 22.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Spacer(Modifier.height(if (compact) 8.dp else 24.dp))
                PageTitle("The Holy Bible")
                Spacer(Modifier.height(if (compact) 12.dp else 20.dp))
                ActionRow(
                    Glyph.Find, "Find scripture",
                    "Book, chapter, or verse", "home-finder",
                ) { app.show(Screen.Finder) }
                Spacer(Modifier.height(if (compact) 14.dp else 22.dp))

                // Continue reading
                ContinueCard(
                    model = app, ref = ref, translation = translation,
                    preview = verseText, progress = progress,
                    compact = compact,
                )
                Spacer(Modifier.height(if (compact) 12.dp else 26.dp))

                // Bible progress
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Bible progress", Modifier.weight(1f),
                        color = colors.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    )
                    // Both progress selections are cleared before navigating, so the Progress
                    // screen is entered with no book or chapter carried over from an earlier
                    // visit.
                    TextButton(onClick = {
                        app.progressBook = null
                        app.progressChapter = null
                        app.show(Screen.Progress)
                    }) {
                        // HomePageProgressLabel returns a content lambda, which is invoked here
                        // with the button's RowScope receiver.
                        HomePageProgressLabel(overall, colors)(this)
                    }
                }
                TestamentStrip(app, 0, true)
                Spacer(Modifier.height(9.dp))
                TestamentStrip(app, 1, true)
                Spacer(Modifier.height(15.dp))
                Hairline()
                ActionRow(
                    Glyph.Spark, "Verse of the day",
                    selection?.span?.label ?: "Loading…", "home-daily", false,
                ) { app.show(Screen.Daily) }
                Spacer(Modifier.height(14.dp))
            }
        }
    }
}

/**
 * Tapping the card opens the given ref at model.anchor.fraction. The fraction is read at click
 * time, not captured during composition.
 */
@Composable
private fun ContinueCard(
    model: BibleModel,
    ref: Ref,
    translation: String,
    preview: String?,
    progress: Float,
    compact: Boolean,
) {
    val colors = LocalBibleColors.current
    val shape = RoundedCornerShape(20.dp)
    // The modifier order matters: the clip precedes the background so corners are rounded, and the
    // padding comes after clickable so the whole card, padding included, is the touch target.
    Column(
        Modifier.fillMaxWidth().clip(shape).background(colors.panel).border(1.dp, colors.border, shape)
            .testTag("continue-reading")
            .clickable(role = Role.Button) { model.open(ref, model.anchor.fraction) }
            .padding(if (compact) 15.dp else 19.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Eyebrow("CONTINUE READING", modifier = Modifier.weight(1f))
            Text(
                translation, color = colors.muted, fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        Spacer(Modifier.height(if (compact) 8.dp else 13.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                ref.label, Modifier.weight(1f),
                color = colors.ink, fontSize = 31.sp, fontFamily = scriptureSerif,
                lineHeight = 35.sp,
            )
            Box(
                Modifier.size(43.dp).clip(RoundedCornerShape(14.dp)).background(colors.accent),
                contentAlignment = Alignment.Center,
            ) { Mark(Glyph.Arrow, Modifier.size(20.dp), colors.onAccent) }
        }
        // A null or whitespace-only preview hides both the text and its spacer.
        if (!preview.isNullOrBlank()) {
            Spacer(Modifier.height(5.dp))
            // Lines are trimmed and joined with single spaces, for example "In the beginning\n
            // God" becomes "In the beginning God". The text is then cut with an ellipsis after one
            // line in compact mode or two otherwise.
            Text(
                preview.lineSequence().joinToString(" ") { it.trim() },
                color = colors.muted, fontSize = 17.sp, fontFamily = scriptureSerif,
                lineHeight = 23.sp, maxLines = if (compact) 1 else 2, overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.height(if (compact) 12.dp else 17.dp))
        Meter(progress, Modifier.fillMaxWidth(), 3)
        Spacer(Modifier.height(8.dp))
        Text(
            "${percentage(progress)} of chapter read",
            color = colors.faint, fontSize = 12.sp,
        )
    }
}

/** A row leading to a secondary destination. */
@Composable
fun ActionRow(
    glyph: Glyph,
    title: String,
    subtitle: String,
    tag: String = "",
    bordered: Boolean = true,
    action: () -> Unit,
) {
    val colors = LocalBibleColors.current
    val shape = RoundedCornerShape(13.dp)
    // The bordered flag adds the panel background and border and widens the horizontal padding
    // from 2 dp to 13 dp. An empty tag skips testTag entirely, and the row is never shorter than
    // 64 dp.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 64.dp).clip(shape)
            .then(if (bordered) Modifier.background(colors.panel).border(1.dp, colors.border, shape) else Modifier)
            .then(if (tag.isEmpty()) Modifier else Modifier.testTag(tag))
            .clickable(role = Role.Button, onClick = action)
            .padding(horizontal = if (bordered) 13.dp else 2.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(39.dp).clip(RoundedCornerShape(11.dp))
                .background(colors.accent.copy(alpha = 0.08f)),
            contentAlignment = Alignment.Center,
        ) { Mark(glyph, Modifier.size(19.dp), colors.accent) }
        Column(
            Modifier.weight(1f).padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, color = colors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
            Text(
                subtitle, color = colors.faint, fontSize = 13.sp, lineHeight = 18.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
        Mark(Glyph.Right, Modifier.size(17.dp), colors.faint)
    }
}

/**
 * The verse of the day. [intro] is the opening presentation of the home screen:
 * the verse alone, dismissed by tapping anywhere.
 */
@Composable
fun DailyPage(
    app: BibleModel,
    selection: DailySelection?,
    intro: Boolean,
    dismiss: () -> Unit,
) {
    val colors = LocalBibleColors.current
    val openUrl = LocalUriHandler.current
    val span = selection?.span
    val translation = app.translation
    // The span's verses are loaded once per span and translation, a chapter at a time.
    val result = remember(span, translation) { mutableStateOf<ChapterContent?>(null) }
    // Both states are recreated when span or translation changes, so a new key starts with no
    // content and no error. Within the same keys, an error stays set and is not retried.
    val error = remember(span, translation) { mutableStateOf(false) }
    LaunchedEffect(span, translation) {
        // With no span, nothing loads, leaving result null and error false.
        if (span == null) return@LaunchedEffect
        try {
            val provider = app.scripture.provider(translation)
            // Verses are grouped by book and chapter so that each chapter is loaded once. For
            // example, a span running from chapter 3 verse 16 to chapter 4 verse 2 gives two
            // groups and two loads. groupBy keeps first-appearance order, so the output follows
            // the span's verse order.
            val grouped = app.ranges.verses(span).groupBy { it.book to it.chapter }
            val verses = grouped.flatMap { (chapter, refs) ->
                val content = provider.load(chapter.first, chapter.second)
                // Verses absent from the loaded chapter are dropped, and repeated refs within a
                // chapter are kept once.
                refs.mapNotNull { content.at(it.verse) }.distinctBy { it.ref }
            }
            result.value = ChapterContent(verses)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = true
        }
    }
    // The intro starts at 0 and animates in. The regular page starts at 1, so its animateTo(1f)
    // has nothing to do.
    val entered = remember { Animatable(if (intro) 0f else 1f) }
    val enter = motion<Float>(410)
    // The effect is keyed on the spec object, so a different spec restarts the animation from the
    // current value.
    LaunchedEffect(enter) {
        entered.animateTo(1f, animationSpec = enter)
    }
    // In intro mode the whole page is one click target that dismisses. Otherwise dismiss goes to
    // PageHeader instead.
    Column(
        Modifier.fillMaxSize()
            .testTag(if (intro) "daily-intro" else "daily-page")
            .then(if (intro) Modifier.clickable(onClick = dismiss) else Modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (!intro) PageHeader("Verse of the day", dismiss)
        BoxWithConstraints(
            Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            // DailyPageBody returns a content lambda, which is invoked with this
            // BoxWithConstraints scope so the body can use the available size.
            DailyPageBody(entered, colors, span, translation, intro, app, selection, openUrl, result, error)(this)
        }
        // The tap hint appears only in intro mode, matching the page-wide click target.
        if (intro) {
            Text(
                "Tap to continue", modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = 26.dp),
                color = colors.faint, fontSize = 13.sp,
            )
        }
    }
}
