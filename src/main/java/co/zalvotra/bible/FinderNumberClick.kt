/*
 * Binds one number to a callback, which gives a no-argument click handler.
 */
package co.zalvotra.bible

internal class FinderNumberClick(
	private val onClick: (Int) -> Unit,
	private val number: Int,
) : () -> Unit {
	override fun invoke() {
			onClick(number)
	}
}
