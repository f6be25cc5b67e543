package co.zalvotra.bible

// Bound reference to BibleModel.completion.
internal class CompletionReference(private val receiver: BibleModel) :
    (Ref) -> Float {
    /**
     * Receiver is the BibleModel given to the constructor.
     */
    override fun invoke(ref: Ref): Float = receiver.completion(ref)
}
