/*
 * Builds a key from the verse number only; for example, verse 7 gives "progress-verse-7".
 */
package co.zalvotra.bible

internal val VerseKey: (Ref) -> String = { ref -> "progress-verse-${ref.verse}" }
