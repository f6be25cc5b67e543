/*
 * Labels a reference with its verse number and appends " ·" when any annotation's passage contains
 * it, so verse 12 becomes "12 ·"; all annotations are scanned on each call.
 */
package co.zalvotra.bible

internal class VerseLabel(private val app: BibleModel) : (Ref) -> String {
    override fun invoke(verse: Ref) =
        "${verse.verse}" + if (app.annotations.any { verse in it.passage }) " ·" else ""
}
