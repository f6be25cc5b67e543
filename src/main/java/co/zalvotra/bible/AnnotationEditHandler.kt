package co.zalvotra.bible

import androidx.compose.runtime.MutableState

/**
 * The card's edit control opens the annotation sheet on its passage.
 */
internal class AnnotationEditHandler(
    private val annotation: Annotation,
    private val editing: MutableState<Passage?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = annotation.passage
    }
}
