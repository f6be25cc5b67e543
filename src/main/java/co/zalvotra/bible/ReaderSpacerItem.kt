package co.zalvotra.bible

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Trailing blank space below the last row, sized from the viewport height. */
internal class ReaderSpacerItem(
    private val viewportHeight: Float
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The Float is used directly as dp: a viewport of 1000 gives 620dp of blank space.
        Spacer(
            modifier = Modifier
                .height((viewportHeight * 0.62f).dp)
        )
    }
}
