/*
 * Lists the reader's two panel states, visible only inside this module.
 */
package co.zalvotra.bible

internal enum class ReaderPanel {
    Controls,
    Reading,
}
