/*
 * Disposal handler that removes a row position's measured text from the shared map when its effect
 * leaves composition.
 */
package co.zalvotra.bible

import androidx.compose.runtime.DisposableEffectResult
import java.util.HashMap

private class MeasuredRowDisposable(
    private val measured: HashMap<Int, RowText>,
    private val position: Int,
) : DisposableEffectResult {
    override fun dispose() { measured.remove(position) }
}
