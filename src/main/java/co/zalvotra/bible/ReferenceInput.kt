package co.zalvotra.bible

/** A reference together with how much of it is specified. */
data class ReferenceInput(val ref: Ref, val scope: ReferenceScope)
