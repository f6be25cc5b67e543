package co.zalvotra.bible

/**
 * A key or content-type function that ignores its argument and always returns null.
 */
val NoKeyOuterTwo: (Any?) -> Any? = { null }
