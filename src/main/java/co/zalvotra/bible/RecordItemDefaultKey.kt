package co.zalvotra.bible

/** Default content type for list rows: none. */
private object RecordItemDefaultKey : (Any?) -> Any? {
    /**
     * Every row shares the same null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
