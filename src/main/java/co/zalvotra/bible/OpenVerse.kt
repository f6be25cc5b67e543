/*
 * Passes each reference it receives on to the model's open call.
 */
package co.zalvotra.bible

internal class OpenVerse(private val app: BibleModel) : (Ref) -> Unit {
    override fun invoke(ref: Ref) {
        app.open(ref)
    }
}
