/*
 * Renders the Settings screen, either as the list of SettingsGroup entries or as one group's
 * controls, chosen by the saved group state. Each group's controls read app.preferences and send a
 * copy with one field changed to app.change. The exceptions are the translation, set through
 * app.useTranslation, and the Data group, which exports and restores through the system document
 * pickers and asks for confirmation before erasing. The private SettingSwitch, SettingSlider,
 * SettingChoice and SettingText helpers draw the rows, and each helper but SettingText ends with a
 * hairline.
 */
package co.zalvotra.bible

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlin.math.roundToInt

/** The Settings page: the [SettingsGroup] list, and each group's controls. */
@Composable
fun SettingsPage(app: BibleModel) {
    // A null group means the list is shown; rememberSaveable keeps the open group across
    // recreation.
    var group by rememberSaveable { mutableStateOf<SettingsGroup?>(null) }
    // Back inside a group returns to the list; from the list, the app's own handler leaves.
    BackHandler(group != null) { group = null }
    Column(Modifier.fillMaxSize().testTag("settings-page")) {
        // The header's back control does the same as BackHandler: it closes an open group first
        // and leaves the page only from the list.
        PageHeader(group?.title ?: "Settings", { if (group != null) group = null else app.back() })
        // Keyed on the group, so each group and the list open at their top.
        Pane(Modifier.weight(1f)) { key(group) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 22.dp).padding(bottom = 20.dp)) {
                when (group) {
                    // Each list row opens its group by setting group, and the key above then
                    // resets the scroll position.
                    null -> SettingsGroup.entries.forEach { entry ->
                        Spacer(Modifier.height(10.dp))
                        ActionRow(entry.icon, entry.title, entry.description, "settings-${entry.name}") { group = entry }
                    }
                    SettingsGroup.Appearance -> AppearanceSettings(app)
                    SettingsGroup.Reading -> ReadingSettings(app)
                    SettingsGroup.Tracking -> TrackingSettings(app)
                    SettingsGroup.Highlights -> HighlightSettings(app)
                    SettingsGroup.Startup -> StartupSettings(app)
                    SettingsGroup.Data -> DataSettings(app)
                }
            }
        } }
    }
}

/** The Appearance group's controls. */
@Composable
internal fun AppearanceSettings(app: BibleModel) {
    val p = app.preferences
    Column(Modifier.fillMaxWidth()) {
        // Every handler here copies p with one field changed and passes the whole Preferences
        // object to app.change.
        SettingChoice("Theme", listOf("Dark", "Traditional", "System"), p.theme) { app.change(p.copy(theme = it)) }
        SettingSwitch("OLED black", p.oled) { app.change(p.copy(oled = it)) }
        // The accent of a fresh Preferences() is passed as the control's default value.
        ColorControl("Accent", p.accent, Preferences().accent) { app.change(p.copy(accent = it)) }
        SettingSwitch("Stars", p.stars) { app.change(p.copy(stars = it)) }
        // The percentage label rounds the fraction, so 0.35 shows as "35%"; star speed formats one
        // decimal, so 1.5 shows as "1.5×".
        SettingSlider("Star brightness", p.starBrightness, 0f..1f, 0.05f, { "${(it * 100).roundToInt()}%" }) { app.change(p.copy(starBrightness = it)) }
        SettingSlider("Star speed", p.starSpeed, 0f..2f, 0.1f, { "%.1f×".format(it) }) { app.change(p.copy(starSpeed = it)) }
        SettingSwitch("Reduced motion", p.reducedMotion) { app.change(p.copy(reducedMotion = it)) }
        SettingSlider("Motion scale", p.motionScale, 0f..1f, 0.05f, { "${(it * 100).roundToInt()}%" }) { app.change(p.copy(motionScale = it)) }
    }
}

/** The Reading group's controls, shared with the Reader's controls panel. */
@Composable
internal fun ReadingSettings(app: BibleModel) {
    val p = app.preferences
    Column(Modifier.fillMaxWidth()) {
        // Words per minute are stored as an Int; the slider works in Float and rounds back, so
        // 250.0 is saved as 250.
        SettingSlider("Autoscroll speed", p.wpm.toFloat(), 40f..900f, 10f, { "${it.roundToInt()} wpm" }) { app.change(p.copy(wpm = it.roundToInt())) }
        SettingSwitch("Pause on touch", p.pauseOnTouch) { app.change(p.copy(pauseOnTouch = it)) }
        SettingSwitch("Resume on release", p.resumeOnRelease) { app.change(p.copy(resumeOnRelease = it)) }
        SettingChoice("Font", listOf("Source Serif 4", "Noto Serif", "Sans Serif"), p.font) { app.change(p.copy(font = it)) }
        SettingSlider("Font size", p.fontSize.toFloat(), 17f..42f, 1f, { "${it.roundToInt()}" }) { app.change(p.copy(fontSize = it.roundToInt())) }
        SettingSlider("Line spacing", p.lineSpace, 1.15f..1.9f, 0.05f, { "%.2f".format(it) }) { app.change(p.copy(lineSpace = it)) }
        SettingSlider("Margin", p.margin.toFloat(), 14f..56f, 2f, { "${it.roundToInt()} dp" }) { app.change(p.copy(margin = it.roundToInt())) }
        SettingSwitch("Bold text", p.bold) { app.change(p.copy(bold = it)) }
        SettingSwitch("Verse numbers", p.verseNumbers) { app.change(p.copy(verseNumbers = it)) }
        SettingSwitch("Headings", p.headings) { app.change(p.copy(headings = it)) }
        SettingSwitch("Auto-hide toolbar", p.autoHide) { app.change(p.copy(autoHide = it)) }
        SettingSwitch("Keep screen awake", p.awake) { app.change(p.copy(awake = it)) }
        // The options are the codes of app.available. The choice goes through app.useTranslation,
        // not through a preferences copy.
        SettingChoice("Translation", app.available.map { it.code }, app.translation) { app.useTranslation(it) }
    }
}

/** The Progress tracking group's controls, shared with the Reader's reading panel. */
@Composable
internal fun TrackingSettings(app: BibleModel) {
    val p = app.preferences
    Column(Modifier.fillMaxWidth()) {
        SettingSwitch("Track reading", p.tracking) { app.change(p.copy(tracking = it)) }
        SettingSlider("Reading speed", p.readingWpm.toFloat(), 40f..900f, 10f, { "${it.roundToInt()} wpm" }) { app.change(p.copy(readingWpm = it.roundToInt())) }
        SettingSlider("Sensitivity", p.sensitivity, 0.5f..1.5f, 0.05f, { "%.2f".format(it) }) { app.change(p.copy(sensitivity = it)) }
        SettingSlider("Idle after", p.idleMinutes.toFloat(), 1f..20f, 1f, { "${it.roundToInt()} min" }) { app.change(p.copy(idleMinutes = it.roundToInt())) }
        Spacer(Modifier.height(12.dp))
        ActionRow(Glyph.Check, "Record progress", "Mark books, chapters or ranges read or unread", "settings-record") { app.show(Screen.RecordProgress) }
    }
}

/** The Highlight categories group: each category's name, colour and description. */
@Composable
internal fun HighlightSettings(app: BibleModel) {
    val p = app.preferences
    // Replaces only the category at index, so the list keeps its size and order.
    fun change(index: Int, category: HighlightCategory) =
        app.change(p.copy(categories = p.categories.mapIndexed { i, old -> if (i == index) category else old }))
    Column(Modifier.fillMaxWidth()) {
        p.categories.forEachIndexed { index, category ->
            Spacer(Modifier.height(14.dp))
            // A blank name is kept on screen but not saved, since a backup needs every name.
            SettingText("Name", category.name, 40, "category-name-$index", required = true) { change(index, category.copy(name = it)) }
            // The default colour is read from defaultCategories at the same index, so there must
            // be at least as many defaults as categories.
            ColorControl("Category ${index + 1} color", category.color, defaultCategories[index].color) { change(index, category.copy(color = it)) }
            SettingText("Description", category.description, 160, "category-description-$index") { change(index, category.copy(description = it)) }
        }
    }
}

/** The Startup group's controls. */
@Composable
internal fun StartupSettings(app: BibleModel) {
    val p = app.preferences
    Column(Modifier.fillMaxWidth()) {
        SettingSwitch("Verse of the day at start", p.intro) { app.change(p.copy(intro = it)) }
        SettingSlider("Show it for", p.introSeconds.toFloat(), 3f..15f, 1f, { "${it.roundToInt()} s" }) { app.change(p.copy(introSeconds = it.roundToInt())) }
        SettingSwitch("Open to the Reader", p.openReader) { app.change(p.copy(openReader = it)) }
    }
}

/** The Data and backups group: export and restore through the system's document pickers, and erase. */
@Composable
internal fun DataSettings(app: BibleModel) {
    val resolver = LocalContext.current.contentResolver
    // Which data the confirmation would erase: progress, notes.
    var erasing by remember { mutableStateOf<Pair<Boolean, Boolean>?>(null) }
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // A failed write, or a null stream tripping the !!, is caught by runCatching and turned
        // into the failure message rather than thrown.
        app.message = runCatching {
            resolver.openOutputStream(uri)!!.writer().use { it.write(app.data.export(app.backup())) }
        }.fold({ "Backup saved." }, { "The backup could not be saved." })
    }
    val restore = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // On success the decoded backup is passed to app.restore before the message is set.
        // Kotlin's require with no message throws "Failed requirement.", which is replaced by the
        // generic text, and any exception that is not an IllegalArgumentException also gets that
        // text.
        app.message = runCatching { resolver.openInputStream(uri)!!.reader().use { app.data.decode(it, app.catalog) } }.fold(
            { app.restore(it); "Backup restored." },
            // decode names the check that failed; a range check or a file that is no backup gets one message.
            { (it as? IllegalArgumentException)?.message?.takeUnless { m -> m == "Failed requirement." } ?: "This file is not a valid backup." },
        )
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // With spacedBy(10.dp), this zero-height spacer adds a 10 dp gap above the first row.
        Spacer(Modifier.height(0.dp))
        ActionRow(Glyph.Arrow, "Export a backup", "Progress, notes, settings and history in one file", "settings-export") {
            // The suggested name carries today's ISO date, in the form
            // bible-backup-YYYY-MM-DD.json; the user can change it in the picker.
            export.launch("bible-backup-${LocalDate.now()}.json")
        }
        ActionRow(Glyph.Down, "Restore a backup", "Replaces all data on this device", "settings-restore") {
            // Several MIME types are accepted, so a backup stored as plain text or an unknown type
            // can still be picked.
            restore.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))
        }
        // Each erase row sets the pair (progress, notes) that the dialog passes to app.erase, and
        // erases nothing by itself.
        ActionRow(Glyph.Close, "Erase progress", "Reading progress and history", "settings-erase-progress") { erasing = true to false }
        ActionRow(Glyph.Close, "Erase notes", "Notes, highlights and bookmarks", "settings-erase-notes") { erasing = false to true }
        ActionRow(Glyph.Close, "Erase progress and notes", "Everything but settings", "settings-erase-all") { erasing = true to true }
    }
    // Confirm erases with the stored pair and then closes the dialog. Cancel or dismissal only
    // clears erasing, so nothing is erased.
    erasing?.let { (progress, notes) ->
        AlertDialog(
            onDismissRequest = { erasing = null },
            confirmButton = {
                TextButton(onClick = { app.erase(progress, notes); erasing = null }, modifier = Modifier.testTag("erase-confirm")) { Text("Erase") }
            },
            dismissButton = { TextButton(onClick = { erasing = null }) { Text("Cancel") } },
            title = { Text("Erase data?") },
            text = { Text("This cannot be undone. Export a backup first to keep a copy.") },
        )
    }
}

/** A labelled switch; the whole row toggles it. */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, change: (Boolean) -> Unit) {
    val colors = LocalBibleColors.current
    // The whole row is the toggle target. The Switch gets a null callback, so it only shows the
    // state and a tap does not toggle twice.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("setting-$label")
            .toggleable(checked, role = Role.Switch, onValueChange = change),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), color = colors.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Switch(checked, null)
    }
    Hairline()
}

/**
 * A labelled slider over [range] in steps of [step]; the value is snapped to a step and kept in
 * the range, so it always passes LocalData.decode.
 */
@Composable
private fun SettingSlider(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    step: Float,
    format: (Float) -> String,
    change: (Float) -> Unit,
) {
    val colors = LocalBibleColors.current
    Column(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), color = colors.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text(format(value), color = colors.muted, fontSize = 13.sp)
        }
        Slider(
            value,
            { change((range.start + ((it - range.start) / step).roundToInt() * step).coerceIn(range)) },
            Modifier.fillMaxWidth().testTag("setting-$label").accessible(label),
            valueRange = range,
            steps = ((range.endInclusive - range.start) / step).roundToInt() - 1,
        )
    }
    Hairline()
}

/** A labelled row of pills, one per option. */
@Composable
private fun SettingChoice(label: String, options: List<String>, selected: String, change: (String) -> Unit) {
    val colors = LocalBibleColors.current
    Column(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
        Text(label, color = colors.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Row(Modifier.padding(top = 8.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A pill is marked selected only when its text equals selected exactly; if no option
            // matches, none is marked.
            options.forEach { option -> Pill(option, option == selected) { change(option) } }
        }
    }
    Hairline()
}

/** A text field cut to [limit] characters; a [required] one saves only text that is not blank. */
@Composable
private fun SettingText(label: String, value: String, limit: Int, tag: String, required: Boolean = false, change: (String) -> Unit) {
    // Keyed on value, so a change to the stored value from elsewhere resets the local text. A
    // blank required entry is never saved, so value stays the same and the blank text stays on
    // screen.
    var text by rememberSaveable(value) { mutableStateOf(value) }
    OutlinedTextField(
        text,
        { next: String ->
            text = next.take(limit)
            // When a required name is cleared, the field shows an empty error state and change is
            // not called, so the stored name keeps its last non-blank text.
            if (!required || text.isNotBlank()) change(text)
        },
        Modifier.fillMaxWidth().padding(vertical = 4.dp).testTag(tag),
        label = { Text(label) },
        isError = required && text.isBlank(),
        singleLine = required,
    )
}
