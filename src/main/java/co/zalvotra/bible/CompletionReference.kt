package co.zalvotra.bible

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to BibleModel.completion.
internal class CompletionReference(receiver: BibleModel) :
    FunctionReferenceImpl(1, receiver, BibleModel::class.java, "completion", "completion(Lco/zalvotra/bible/Ref;)F", 0),
    (Ref) -> Float {
    /**
     * Receiver is the BibleModel given to the constructor, so the cast holds.
     */
    override fun invoke(p0: Ref): Float = (receiver as BibleModel).completion(p0)
}
