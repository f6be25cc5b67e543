package co.zalvotra.bible

/** Looks up the content type of the row at the given index. */
private class RecordItemContentType(
  private val contentType: (RecordItem) -> Any?,
  private val items: List<RecordItem>,
) : (Int) -> Any? {
  /**
   * Assumes the index is within items; otherwise the list lookup throws.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
