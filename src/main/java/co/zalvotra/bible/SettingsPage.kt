package co.zalvotra.bible

import androidx.compose.runtime.Composable

/** The Settings page: the [SettingsGroup] list, and each group's controls. */
@Composable
fun SettingsPage(app: BibleModel) {
}

/** The Reading group's controls, shared with the Reader's controls panel. */
@Composable
internal fun ReadingSettings(app: BibleModel) {
}

/** The Progress tracking group's controls, shared with the Reader's reading panel. */
@Composable
internal fun TrackingSettings(app: BibleModel) {
}
