/*
 * Draws one row of a lazy list as equal-width, tappable number cells, outlining and colouring the
 * selected number and passing the tapped number to onClick.
 */
package co.zalvotra.bible

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * items holds the rows already split up, one inner list per row, and columns is the full row width
 * that shorter rows are padded to.
 */
internal class NumberGridItem(
    private val items: List<List<Int>>,
    private val columns: Int,
    private val shape: RoundedCornerShape,
    private val colors: BibleColors,
    private val selected: Int?,
    private val tag: String,
    private val onClick: (Int) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int)  {
        // i must be a valid index into items, so the lazy list should show exactly items.size
        // entries.
        val row = items[i]
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each cell and each padding spacer has weight 1, so with columns 5 and a row of 3,
            // three cells and two spacers each take a fifth of the width left after the 7dp gaps.
            row.forEach { number ->
                Box(
                    Modifier
                        .weight(1f)
                        .height(48.dp)
                        .clip(shape)
                        .background(colors.panel)
                        .border(1.dp, if (selected == number) colors.accent else colors.border, shape)
                        .testTag("$tag-$number")
                        .clickable(role = Role.Button) { onClick(number) },
                    contentAlignment = Alignment.Center
                ) {
                    // Selection matches by value, so a null selected highlights nothing, and a
                    // repeated number would highlight every copy.
                    Text(number.toString(), color = if (selected == number) colors.accent else colors.ink, fontWeight = FontWeight.Medium)
                }
            }
            // Pad a short row so its cells keep the same width as full rows.
            repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}
