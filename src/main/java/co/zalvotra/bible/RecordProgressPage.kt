package co.zalvotra.bible

import androidx.compose.runtime.Composable

/** Record progress: manual corrections around [RecordProgressPageContent]. */
@Composable
fun RecordProgressPage(app: BibleModel) {
}
