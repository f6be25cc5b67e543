/*
 * Records a session's start, millis, translation and Ref.
 */
package co.zalvotra.bible

data class ReadingSession(
    val start: Long,
    val millis: Long,
    val translation: String,
    val ref: Ref
)
