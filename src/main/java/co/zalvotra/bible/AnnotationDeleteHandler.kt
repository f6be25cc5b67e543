package co.zalvotra.bible

import androidx.compose.runtime.MutableState

/**
 * The card's delete control asks before removing the annotation.
 */
internal class AnnotationDeleteHandler(
    private val annotation: Annotation,
    private val removing: MutableState<Annotation?>,
) : () -> Unit {
    override fun invoke() {
        removing.value = annotation
    }
}
