package co.zalvotra.bible

/** An inclusive verse range within one chapter, e.g. 3:16–17 = Passage(ref(3,16), 17). */
data class Passage(val ref: Ref, val end: Int = ref.verse) {
    val label: String
        get() = if (end == ref.verse) ref.label else "${ref.label}–$end"

    /**
     * Both ends inclusive; an end below the start verse yields an empty range, so nothing matches.
     */
    operator fun contains(other: Ref): Boolean =
        other.book == ref.book && other.chapter == ref.chapter && other.verse in ref.verse..end
}
