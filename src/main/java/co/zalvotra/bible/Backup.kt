package co.zalvotra.bible

/** Everything a user could lose, in one object. */
data class Backup(
    val version: Int = 1,
    val preferences: Preferences = Preferences(),
    val anchor: Anchor = Anchor(),
    val progress: Map<String, Float> = emptyMap(),
    val annotations: List<Annotation> = emptyList(),
    val history: List<ReadingSession> = emptyList(),
    val recent: List<Ref> = emptyList(),
)
