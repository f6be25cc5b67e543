/*
 * Reports whether a reference equals the model's anchor reference, which it reads afresh on every
 * call.
 */
package co.zalvotra.bible

internal class IsAnchorVerse(private val app: BibleModel) : (Ref) -> Boolean {
    override fun invoke(ref: Ref) = app.anchor.ref == ref
}
