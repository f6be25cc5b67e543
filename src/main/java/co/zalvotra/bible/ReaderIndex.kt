/*
 * Looks up each Ref's row position; a duplicated Ref keeps its last index.
 */
package co.zalvotra.bible

class ReaderIndex(val rows: List<Ref>) {
    val positions: Map<Ref, Int> = rows.withIndex().associate { (index, ref) -> ref to index }
}
