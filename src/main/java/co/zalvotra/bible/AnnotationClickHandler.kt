package co.zalvotra.bible

/**
 * Tapping a Library card opens the annotation's passage in the reader.
 */
internal class AnnotationClickHandler(
    private val app: BibleModel,
    private val annotation: Annotation,
) : () -> Unit {
    override fun invoke() {
        app.open(annotation.passage.ref)
    }
}
