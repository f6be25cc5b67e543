package co.zalvotra.bible

import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.RowScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.cos
import kotlin.random.Random

private val darkTones =
    BibleColors(
        dark = true,
        bg = Color(0xFF080C09),
        panel = Color(0xFF101812),
        lifted = Color(0xFF19241C),
        border = Color(0xFF28362C),
        muted = Color(0xFFB2C0B4),
        faint = Color(0xFF899C8D),
        accent = Color(0xFF04E800),
        ink = Color(0xFFF8FAF7),
        onAccent = Color(0xFF061507),
    )

private val lightTones =
    BibleColors(
        dark = false,
        bg = Color(0xFFF7F2E7),
        panel = Color(0xFFF0E9DC),
        lifted = Color(0xFFE9E2D2),
        border = Color(0xFFD7CFBD),
        muted = Color(0xFF575E50),
        faint = Color(0xFF656E5C),
        accent = Color(0xFF176522),
        ink = Color(0xFF28291F),
        onAccent = Color.White,
    )

val LocalBibleColors = staticCompositionLocalOf { darkTones }
val LocalMotionScale = compositionLocalOf { 1f }

val scriptureSerif = FontFamily(Font(R.font.source_serif))

/** The monospace family of compact labels such as book codes. */
val UiMono = FontFamily.Monospace

/** A short figure or code in [UiMono]. */
@Composable
fun Number(text: String, color: Color, bold: Boolean) {
    Text(text, color = color, fontFamily = UiMono, fontSize = 10.5.sp, fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1)
}

/** A persisted hex accent to a Compose color; an invalid or absent value falls back to green. */
fun hexColor(value: String): Color =
    runCatching { Color(android.graphics.Color.parseColor(value)) }.getOrElse { Color(0xFF04E800) }

private fun contrast(a: Color, b: Color): Float {
    val a1 = a.luminance()
    val b1 = b.luminance()
    return (max(a1, b1) + .05f) / (min(a1, b1) + .05f)
}

/** The dark or light ink that reads on an accent; chosen by measured contrast. */
fun accentForeground(background: Color): Color =
    if (contrast(Color.Black, background) >= contrast(Color.White, background)) Color.Black else Color.White

/**
 * Lightens (or darkens) an accent only until it reads on the resolved surface.
 */
fun accessibleAccent(chosen: Color, surface: Color, dark: Boolean): Color {
    // Contrast here is the ratio (L1 + 0.05) / (L2 + 0.05) of relative luminances, so it runs from
    // 1 (same colour) to 21 (black on white); 4.5 is the usual threshold for normal-size text.
    if (contrast(chosen, surface) >= 4.5f) return chosen
    val toward = if (dark) Color.White else Color.Black
    var low = 0f
    var high = 1f
    // Bisects the blend fraction toward white (dark theme) or black (light theme); twelve halvings
    // pin the smallest passing blend to within 1/4096.
    repeat(12) {
        val mid = (low + high) / 2f
        val candidate = lerp(chosen, toward, mid)
        // The search aims for 4.52 rather than 4.5, a small margin so the returned colour clears
        // 4.5 even after rounding.
        if (contrast(candidate, surface) >= 4.52f) high = mid else low = mid
    }
    // Returns the upper bound, which is the blend end known to pass; if no blend short of pure
    // white or black passes, this comes back as the pure target colour.
    return lerp(chosen, toward, high)
}

@Composable
fun BibleTheme(
    settings: Preferences,
    content: @Composable () -> Unit,
) {
    // Any theme value other than "System" or "Traditional", including an unknown one, falls back
    // to dark.
    val dark =
        when (settings.theme) {
            "System" -> isSystemInDarkTheme()
            "Traditional" -> false
            else -> true
        }
    val base = if (dark) darkTones else lightTones
    // The accent is tuned against the lifted surface, the brightest panel in the dark set, so it
    // also reads on the darker panel and background.
    val accent = accessibleAccent(hexColor(settings.accent), base.lifted, dark)
    val tones =
        base.copy(
            bg = if (dark && settings.oled) Color.Black else base.bg,
            accent = accent,
            onAccent = accentForeground(accent),
        )
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val contentResolver = LocalContext.current.contentResolver
    // Read once when first composed. The observer below catches live changes, and ON_RESUME
    // re-reads the value in case it changed while the app was not observing.
    val systemMotionEnabled =
        remember {
            mutableStateOf(systemMotion(contentResolver))
        }
    // Keyed on lifecycle and resolver so both observers are re-registered if either changes, and
    // removed together on dispose.
    DisposableEffect(lifecycle, contentResolver) {
        val handler = Handler(Looper.getMainLooper())
        val observer =
            object : ContentObserver(handler) {
                override fun onChange(selfChange: Boolean) {
                    systemMotionEnabled.value = systemMotion(contentResolver)
                }
            }
        val lifecycleObserver =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) systemMotionEnabled.value = systemMotion(contentResolver)
            }
        contentResolver.registerContentObserver(Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE), false, observer)
        lifecycle.addObserver(lifecycleObserver)
        onDispose {
            contentResolver.unregisterContentObserver(observer)
            lifecycle.removeObserver(lifecycleObserver)
        }
    }
    val scheme =
        if (dark) {
            darkColorScheme(
                primary = tones.accent,
                onPrimary = tones.onAccent,
                secondary = tones.muted,
                secondaryContainer = tones.lifted,
                onSecondaryContainer = tones.ink,
                background = tones.bg,
                surface = tones.panel,
                onSurface = tones.ink,
                surfaceVariant = tones.lifted,
                onSurfaceVariant = tones.muted,
                outline = tones.faint,
                outlineVariant = tones.border,
                surfaceContainer = tones.panel,
                surfaceContainerHigh = tones.lifted,
                surfaceContainerHighest = tones.lifted,
                surfaceContainerLow = tones.panel,
                surfaceContainerLowest = tones.bg,
            )
        } else {
            lightColorScheme(
                primary = tones.accent,
                onPrimary = tones.onAccent,
                secondary = tones.muted,
                secondaryContainer = tones.lifted,
                onSecondaryContainer = tones.ink,
                background = tones.bg,
                surface = tones.panel,
                onSurface = tones.ink,
                surfaceVariant = tones.lifted,
                onSurfaceVariant = tones.muted,
                outline = tones.faint,
                outlineVariant = tones.border,
                surfaceContainer = tones.panel,
                surfaceContainerHigh = tones.lifted,
                surfaceContainerHighest = tones.lifted,
                surfaceContainerLow = tones.panel,
                surfaceContainerLowest = tones.bg,
            )
        }
    CompositionLocalProvider(
        LocalBibleColors provides tones,
        LocalMotionScale provides
            if (settings.reducedMotion || !systemMotionEnabled.value) {
                0f
            } else {
                settings.motionScale
            },
        content = { MaterialTheme(colorScheme = scheme, content = content) },
    )
}

/**
 * An animator duration scale of 0 means system animations are off; the default of 1 treats a
 * missing setting as enabled.
 */
internal fun systemMotion(contentResolver: ContentResolver): Boolean =
    Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f

@Composable
fun <T> motion(millis: Int) = tween<T>((millis * LocalMotionScale.current).roundToInt())

@Composable
fun StarField(
    modifier: Modifier,
    preferences: Preferences,
    animate: Boolean,
) {
    val colors = LocalBibleColors.current
    val stars =
        remember {
            // A fixed seed gives the same 125 stars on every launch and recomposition, so the
            // field never reshuffles.
            val generator = Random(704)
            List(125) {
                SpaceStar(
                    x = generator.nextFloat(),
                    y = generator.nextFloat(),
                    depth = generator.nextFloat(),
                    seed = generator.nextFloat(),
                )
            }
        }
    val phase = remember { mutableFloatStateOf(0f) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val speed = preferences.starSpeed * LocalMotionScale.current
    val visible = colors.dark && preferences.stars && preferences.starBrightness > 0f
    // Restarting on speed or visibility change drops the old loop; when hidden or at speed zero,
    // no loop runs and the phase stays put.
    LaunchedEffect(lifecycle, speed, visible) {
        if (visible && speed > 0f) {
            // The frame loop runs only while resumed and is cancelled when the lifecycle drops
            // below RESUMED, so no frames are requested in the background.
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // Advances the drift phase by frame time, wrapping at one full cycle.
                var previous = withInfiniteAnimationFrameNanos { it }
                while (true) {
                    withInfiniteAnimationFrameNanos { now ->
                        phase.floatValue = (phase.floatValue + (now - previous) / 1_000_000_000f * speed / 120f) % 1f
                        previous = now
                    }
                }
            }
        }
    }
    if (!visible) return
    val drawStars =
        remember<DrawScope.() -> Unit>(preferences, animate, stars, speed, colors) {
            {
                val angle = phase.floatValue * 2f * PI.toFloat()
                val baseAlpha = preferences.starBrightness * if (animate) .56f else .78f
                stars.forEachIndexed { index, star ->
                    val x =
                        star.x * size.width +
                            sin(star.seed * 6f + angle) * star.depth *
                            2.5.dp.toPx()
                    val y =
                        star.y * size.height +
                            cos(0.75f * angle + star.seed * 6f) * star.depth *
                            2.dp.toPx()
                    // Every ninth star twinkles between 0.68 and 1.0 brightness, and only while
                    // the field is moving.
                    val pulse = if (index % 9 == 0 && speed > 0f) sin(10f * angle + star.seed * 6f) * 0.16f + 0.84f else 1f
                    val brightness = (0.25f + star.depth * 0.32f) * pulse * baseAlpha
                    val accent = index % 13 == 0
                    val starColor = if (accent) colors.accent else Color(0xFFDBE9E5)
                    val center = Offset(x, y)
                    // Every 23rd star gets a faint accent halo; index 0 matches 9, 13 and 23, so
                    // it pulses, takes the accent colour and has a halo.
                    if (index % 23 == 0) {
                        drawCircle(colors.accent.copy(alpha = baseAlpha * .045f), radius = 3.dp.toPx(), center = center)
                    }
                    drawCircle(
                        color =
                            starColor.copy(
                                alpha = brightness * if (accent) 0.8f else 1f,
                            ),
                        radius = (0.42f + star.depth * 0.65f).dp.toPx(),
                        center = center,
                    )
                }
            }
        }
    Canvas(
        modifier = modifier,
        onDraw = drawStars,
    )
}

@Composable
fun Mark(
    glyph: Glyph,
    modifier: Modifier = Modifier,
    tint: Color = LocalBibleColors.current.ink,
) {
    val path =
        remember(glyph) {
            PathParser().parsePathString(glyph.path).toPath()
        }
    val drawMark =
        remember<DrawScope.() -> Unit>(path, tint) {
            {
                // Glyph paths are authored on a 24-unit square and scaled to the canvas size. The
                // stroke width of 1.65 is in those units, so it grows with the canvas.
                val viewport = 24f
                val stroke = 1.65f
                scale(size.width / viewport, size.height / viewport, pivot = Offset.Zero) {
                    drawPath(
                        path = path,
                        color = tint,
                        style =
                            Stroke(
                                width = stroke,
                                cap = StrokeCap.Round,
                                join = StrokeJoin.Round,
                            ),
                    )
                }
            }
        }
    Canvas(
        modifier = modifier.size(22.dp),
        onDraw = drawMark,
    )
}

@Composable
fun IconControl(
    glyph: Glyph,
    label: String,
    testTag: String = "",
    tint: Color = LocalBibleColors.current.ink,
    action: () -> Unit,
) {
    IconButton(
        onClick = action,
        modifier =
            Modifier
                .size(48.dp)
                .then(if (testTag.isNotBlank()) Modifier.testTag(testTag) else Modifier)
                .accessible(label),
    ) { Mark(glyph, tint = tint) }
}

/**
 * Sets a content description for accessibility services, such as the label of an icon-only button.
 */
fun Modifier.accessible(label: String): Modifier =
    this then Modifier.semantics { contentDescription = label }

@Composable
fun Art(
    size: Int,
    modifier: Modifier = Modifier,
) {
    Image(
        painter = painterResource(R.drawable.bible_art),
        contentDescription = null,
        modifier = modifier.size(size.dp),
    )
}

@Composable
fun Eyebrow(
    text: String,
    color: Color = LocalBibleColors.current.accent,
    modifier: Modifier = Modifier,
) {
    Text(
        text,
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 2.05.sp,
        modifier = modifier,
    )
}

@Composable
fun PageTitle(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text,
        color = LocalBibleColors.current.ink,
        fontSize = 36.sp,
        fontFamily = scriptureSerif,
        lineHeight = 40.sp,
        modifier = modifier,
    )
}

@Composable
fun PageHeader(
    title: String,
    onBack: (() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val colors = LocalBibleColors.current
    Pane {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(68.dp)
                    .padding(horizontal = 18.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Without a back action, the header shows the art mark in its place so the title keeps
            // a leading element.
            if (onBack != null) IconControl(Glyph.Left, "Back", action = onBack) else {
                Art(size = 34)
                Spacer(Modifier.width(10.dp))
            }
            Text(title, color = colors.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            trailing()
        }
    }
}

@Composable
fun Pane(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        // Content is capped at 720 dp wide and centred, so wide screens get a column instead of
        // stretched rows.
        Box(modifier = Modifier.widthIn(max = 720.dp).fillMaxWidth(), contentAlignment = Alignment.TopStart) { content() }
    }
}

@Composable
fun Hairline() = HorizontalDivider(color = LocalBibleColors.current.border)

@Composable
fun Pill(
    label: String,
    selected: Boolean = false,
    modifier: Modifier = Modifier,
    horizontalPadding: Dp = 14.dp,
    onClick: () -> Unit,
) {
    val colors = LocalBibleColors.current
    val shape = RoundedCornerShape(20.dp)
    Box(
        modifier =
            modifier
                .heightIn(min = 44.dp)
                .clip(shape)
                .background(if (selected) colors.accent.copy(alpha = 0.12f) else colors.panel)
                .border(1.dp, if (selected) colors.accent.copy(alpha = 0.55f) else colors.border, shape)
                .clickable(role = Role.Button, onClick = onClick)
                .padding(horizontal = horizontalPadding, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = if (selected) colors.accent else colors.muted, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
}

@Composable
fun GreenButton(
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Button(onClick = onClick, modifier = modifier.heightIn(min = 48.dp), enabled = enabled, shape = RoundedCornerShape(12.dp)) {
        Text(label, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun Meter(
    fraction: Float,
    modifier: Modifier = Modifier,
    height: Int = 5,
) {
    val colors = LocalBibleColors.current
    Box(
        modifier =
            modifier
                .height(height.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(colors.border),
    ) { Box(modifier = Modifier.fillMaxHeight().fillMaxWidth(fraction.coerceIn(0f, 1f)).background(colors.accent)) }
}
