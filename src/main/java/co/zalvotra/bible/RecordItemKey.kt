package co.zalvotra.bible

/** Looks up the key of the row at the given index. */
private class RecordItemKey(
  private val key: (RecordItem) -> Any?,
  private val items: List<RecordItem>,
) : (Int) -> Any? {
  /**
   * Assumes the index is within items; otherwise the list lookup throws.
   */
  override fun invoke(index: Int): Any? = key(items[index])
}
