/*
 * Shows overall progress as percentage(overall) followed by " complete", in the accent colour at
 * 13sp.
 */
package co.zalvotra.bible

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class HomePageProgressLabel(
    private val overall: Float,
    private val colors: BibleColors,
) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        Text(percentage(overall) + " complete", color = colors.accent, fontSize = 13.sp)
    }
}
