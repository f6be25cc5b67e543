/*
 * Keeps the reader's app state in Compose state: preferences, the reading anchor, screen
 * navigation, per-verse completion, reading sessions, annotations and recent references. Progress
 * changes update the in-memory amounts and the running chapter and book totals. They wait in a
 * dirty map until flush writes them, with the current session, to LocalData. Leaving the reader,
 * stopping autoscroll, manual marking and backup all reach flush first. Bumping targetVersion asks
 * the view to jump to the anchor, while moved and mapped only record where reading is.
 */
package co.zalvotra.bible

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.roundToInt

/** Whole percent for a completed fraction; a nonzero fraction below about one percent reads "<1%". */
fun percentage(fraction: Float): String {
    // The window is 0.000001 to 0.009949, so 0.0095 reads "<1%", 0.0 reads "0%" and 0.00995 rounds
    // to "1%".
    return if (fraction in 0.000001f..0.009949f) "<1%" else "${(fraction * 100).roundToInt()}%"
}

/**
 * Every initial value comes from loaded; its progress map is copied by toMutableMap, so later
 * changes do not write into it.
 */
class BibleModel(
    val scripture: Scripture,
    val data: LocalData,
    loaded: Backup,
) {
    val catalog: ScriptureCatalog get() = scripture.catalog
    val ranges = CanonRanges(catalog)

    var preferences by mutableStateOf(loaded.preferences); private set
    var anchor by mutableStateOf(loaded.anchor); private set
    var autoscrolling by mutableStateOf(false); private set
    /**
     * Bumped by setTarget, so a view can tell a requested jump from scrolling even when the same
     * anchor is set twice.
     */
    var targetVersion by mutableIntStateOf(0); private set

    val available = scripture.available()
    val translation: String
        get() {
            val saved = preferences.translation
            // Any saved code that is not among the available translations falls back to "WEB".
            return if (available.any { it.code == saved }) saved ?: "WEB" else "WEB"
        }

    var screen by mutableStateOf(if (preferences.openReader) Screen.Reader else Screen.Home); private set
    /**
     * show pushes onto this stack, back pops from it, and both tab and open clear it.
     */
    private val backStack = mutableListOf<Screen>()

    var recent by mutableStateOf(loaded.recent); private set
    var annotations by mutableStateOf(loaded.annotations.sortedByDescending { it.changed }); private set
    /**
     * Keyed by Ref.key with amounts up to 1; a missing key means 0, because setAmount removes zero
     * entries.
     */
    private val amounts = loaded.progress.toMutableMap()
    /**
     * Amounts changed since the last flush; flush writes them and then clears the map.
     */
    private val dirty = mutableMapOf<String, Float>()
    /**
     * The marker of the latest manual change, which allows one level of undo.
     */
    private var lastManual by mutableStateOf(data.lastManual())
    /**
     * Sums of amounts per chapter and per book, kept in step with amounts by adjustTotals.
     */
    private val chapterTotals = mutableMapOf<Pair<String, Int>, Double>()
    private val bookTotals = mutableMapOf<String, Double>()
    /**
     * The anchor last written to data, so saveAnchor skips repeat writes.
     */
    private var savedAnchor = loaded.anchor
    /**
     * Index 0 sums the sizes of the first 39 books, and index 1 sums the rest.
     */
    private val testamentSizes = listOf(books.take(39), books.drop(39)).map { testamentBooks ->
        testamentBooks.sumOf { catalog.bookSizes.getValue(it.code).toInt() }
    }

    /**
     * Bumped whenever stored progress changes, so views can recompute coverage.
     */
    var progressVersion by mutableIntStateOf(0); private set
    var history by mutableStateOf(loaded.history); private set
    var session by mutableStateOf<ReadingSession?>(null); private set
    /**
     * The session last written by flush, so an unchanged session is not written again.
     */
    private var savedSession: ReadingSession? = null

    var progressBook by mutableStateOf<String?>(null)
    var progressChapter by mutableStateOf<Int?>(null)
    var message by mutableStateOf<String?>(null)

    val canUndoManual: Boolean get() = lastManual != null

    init {
        recalculateTotals()
    }

    /**
     * Keys that Ref.fromKey cannot parse are skipped: they still count in versesRead but not in
     * coverage.
     */
    private fun recalculateTotals() {
        chapterTotals.clear()
        bookTotals.clear()
        amounts.forEach { (key, value) ->
            val ref = Ref.fromKey(key) ?: return@forEach
            adjustTotals(ref, value.toDouble())
        }
    }

    /**
     * Both totals are clamped at zero; for example, a chapter total of 0.3 plus a delta of -0.5
     * becomes 0.0.
     */
    private fun adjustTotals(ref: Ref, delta: Double) {
        val chapterKey = ref.book to ref.chapter
        chapterTotals[chapterKey] = ((chapterTotals[chapterKey] ?: 0.0) + delta).coerceAtLeast(0.0)
        bookTotals[ref.book] = ((bookTotals[ref.book] ?: 0.0) + delta).coerceAtLeast(0.0)
    }

    /**
     * Showing the current screen does nothing; leaving the reader first finishes its session.
     */
    fun show(next: Screen) {
        if (screen == next) return
        if (screen == Screen.Reader) leaveReader()
        backStack += screen
        screen = next
    }

    fun back() {
        if (screen == Screen.Reader) leaveReader()
        // An empty stack falls back to Home, and returning to the Reader re-targets the saved
        // anchor so the view jumps back to it.
        screen = backStack.removeLastOrNull() ?: Screen.Home
        if (screen == Screen.Reader) setTarget(anchor)
    }

    fun tab(next: Screen) {
        if (screen == Screen.Reader && next != Screen.Reader) leaveReader()
        backStack.clear()
        if (next == Screen.Reader) setTarget(anchor)
        screen = next
    }

    fun open(ref: Ref, fraction: Float = 0f) {
        // A ref that fails catalog.valid still opens when its book and chapter have a known size.
        if (!catalog.valid(ref) && catalog.chapterSizes[ref.book to ref.chapter] == null) return
        if (screen == Screen.Reader) leaveReader()
        setTarget(Anchor(ref, fraction))
        saveAnchor()
        // Moves ref to the front, drops its older copy and keeps 8 entries.
        recent = (listOf(ref) + recent.filterNot { it == ref }).take(8)
        data.recent(recent)
        backStack.clear()
        screen = Screen.Reader
    }

    private fun setTarget(value: Anchor) {
        anchor = value
        targetVersion += 1
    }

    /**
     * Unlike moved, this persists the anchor at once; moved leaves the write to the next flush.
     */
    fun mapped(value: Anchor) {
        anchor = value
        saveAnchor()
    }

    fun moved(value: Anchor) {
        anchor = value
    }

    fun startAutoscroll() {
        if (screen == Screen.Reader) autoscrolling = true
    }

    /**
     * Calling flush writes the verses that autoscroll marked as read.
     */
    fun stopAutoscroll() {
        if (!autoscrolling) return
        autoscrolling = false
        flush()
    }

    fun change(next: Preferences) {
        val old = preferences
        if (old == next) return
        preferences = next
        data.settings(next)
        // Only fields that change the text layout re-target the anchor, so the view jumps back to
        // it after relayout.
        val layout = next.translation != old.translation || next.font != old.font ||
            next.fontSize != old.fontSize || next.lineSpace != old.lineSpace ||
            next.margin != old.margin || next.bold != old.bold ||
            next.verseNumbers != old.verseNumbers || next.headings != old.headings
        if (layout) setTarget(anchor)
    }

    fun useTranslation(code: String) {
        if (available.isEmpty() || available.none { it.code == code }) return
        // The session ends before the switch, because a session keeps the translation it started
        // with.
        if (screen == Screen.Reader) leaveReader()
        change(preferences.copy(translation = code))
    }

    fun completion(ref: Ref): Float = amounts[ref.key] ?: 0f

    /**
     * Picks the narrowest scope given; a chapter counts only with its book. For example, a book
     * total of 120.5 over 241 verses gives 0.5, and an unknown book gives 0.
     */
    fun coverage(book: String? = null, chapter: Int? = null, testament: Int? = null): Float {
        val total = when {
            book != null && chapter != null -> catalog.chapterSizes[book to chapter] ?: 0
            book != null -> catalog.bookSizes[book] ?: 0
            testament != null -> testamentSizes[testament]
            else -> catalog.canon.size
        }
        if (total == 0) return 0f
        val done = when {
            book != null && chapter != null -> chapterTotals[book to chapter] ?: 0.0
            book != null -> bookTotals[book] ?: 0.0
            testament != null -> bookTotals.entries
                .filter { bookOrder.getValue(it.key) < 39 == (testament == 0) }
                .sumOf { it.value }
            else -> bookTotals.values.sum()
        }
        return (done / total).toFloat().coerceIn(0f, 1f)
    }

    val versesRead: Int get() = amounts.entries.count { it.value >= 1f }

    // Returns whether the stored amount changed; totals follow every change.
    private fun setAmount(ref: Ref, amount: Float): Boolean {
        val old = completion(ref)
        if (amount == old) return false
        if (amount == 0f) amounts.remove(ref.key) else amounts[ref.key] = amount
        adjustTotals(ref, amount.toDouble() - old.toDouble())
        return true
    }

    /**
     * Earned fractions add up to a cap of 1, so 0.7 plus 0.5 stores 1.0; complete or invalid refs
     * are skipped. Time is recorded even when no amount changed.
     */
    fun credit(credits: Map<Ref, Float>, elapsed: Long) {
        if (credits.isEmpty()) return
        credits.forEach { (ref, earned) ->
            if (catalog.valid(ref) && completion(ref) < 1f) {
                val amount = (completion(ref) + earned).coerceAtMost(1f)
                if (setAmount(ref, amount)) dirty[ref.key] = amount
            }
        }
        recordReadingTime(elapsed)
    }

    fun readByAutoscroll(verse: Verse) {
        if (!autoscrolling) return
        // A verse spanning 4 to 6 marks verses 4, 5 and 6 as fully read.
        for (number in verse.ref.verse..verse.end) {
            val ref = if (number == verse.ref.verse) verse.ref else verse.ref.copy(verse = number)
            if (catalog.valid(ref) && setAmount(ref, 1f)) dirty[ref.key] = 1f
        }
    }

    fun recordAutoscrollTime(elapsed: Long) {
        // Only intervals of 1 to 1000 ms count.
        if (autoscrolling && elapsed in 1..1_000) recordReadingTime(elapsed)
    }

    private fun recordReadingTime(elapsed: Long) {
        val now = System.currentTimeMillis()
        // A session that started on an earlier local date is finished, and a new one opens with
        // the current translation and anchor.
        if (session?.let { localDate(it.start) != localDate(now) } == true) finishReadingSession()
        val active = session ?: ReadingSession(now, 0L, translation, anchor.ref)
        session = active.copy(millis = active.millis + elapsed)
    }

    /**
     * Counts the verses, chapters and books that mark would change, without changing anything.
     */
    fun manualPreview(refs: List<Ref>, read: Boolean): ManualImpact {
        val targets = manualTargets(refs, if (read) 1f else 0f)
        return ManualImpact(
            targets.size,
            targets.map { it.book to it.chapter }.toSet().size,
            targets.map { it.book }.toSet().size,
        )
    }

    /**
     * Drops duplicates, invalid refs and refs already at the target amount.
     */
    private fun manualTargets(refs: List<Ref>, amount: Float) =
        refs.distinct().filter { catalog.valid(it) && completion(it) != amount }

    fun mark(refs: List<Ref>, read: Boolean): Int {
        val amount = if (read) 1f else 0f
        val targets = manualTargets(refs, amount)
        if (targets.isEmpty()) return 0
        // Pending credits are written before the manual change, so the marker's previous values
        // match what is stored. The change is recorded in data before the amounts are set in
        // memory.
        flush()
        val marker = ManualChange(amount, targets.associate { it.key to completion(it) })
        data.recordManual(targets.associate { it.key to amount }, marker)
        targets.forEach { setAmount(it, amount) }
        lastManual = marker
        progressVersion += 1
        return targets.size
    }

    fun undoManual(): Int {
        val marker = lastManual ?: return 0
        flush()
        // Only keys still at the marked amount are restored; a verse marked unread and later
        // credited to 0.3 keeps its 0.3.
        val restored = marker.previous.filterKeys { (amounts[it] ?: 0f) == marker.amount }
        data.recordManual(restored, null)
        restored.forEach { (key, amount) -> Ref.fromKey(key)?.let { setAmount(it, amount) } }
        lastManual = null
        if (restored.isNotEmpty()) progressVersion += 1
        return restored.size
    }

    private fun saveAnchor() {
        if (anchor != savedAnchor) {
            data.remember(anchor)
            savedAnchor = anchor
        }
    }

    fun flush() {
        saveAnchor()
        val activeSession = session?.takeIf { it != savedSession }
        // The session goes to data only if it differs from the last one written; progressVersion
        // moves only when amounts were written.
        if (dirty.isNotEmpty() || activeSession != null) data.record(dirty, activeSession)
        if (activeSession != null) savedSession = activeSession
        if (dirty.isNotEmpty()) {
            dirty.clear()
            progressVersion += 1
        }
    }

    fun leaveReader() {
        autoscrolling = false
        finishReadingSession()
    }

    /**
     * The flushed session goes to the front of history, replacing any entry with the same start.
     */
    private fun finishReadingSession() {
        flush()
        val finished = session
        if (finished != null) history = listOf(finished) + history.filterNot { it.start == finished.start }
        session = null
    }

    fun save(annotation: Annotation) {
        val saved = annotation.copy(changed = System.currentTimeMillis())
        data.annotation(saved)
        // Empty annotations are still passed to data but drop out of the list.
        annotations = (annotations.filterNot { it.id == saved.id } + listOfNotNull(saved.takeUnless(Annotation::empty)))
            .sortedByDescending { it.changed }
    }

    fun erase(progress: Boolean, notes: Boolean) {
        data.erase(progress, notes)
        if (progress) {
            dirty.clear()
            amounts.clear()
            recalculateTotals()
            history = emptyList()
            lastManual = null
            session = null
            savedSession = null
            progressVersion += 1
        }
        if (notes) annotations = emptyList()
    }

    /**
     * Flushes first, so the returned backup includes pending progress and the session.
     */
    fun backup(): Backup {
        flush()
        return data.load()
    }

    fun restore(value: Backup) {
        data.restore(value)
        autoscrolling = false
        lastManual = null
        dirty.clear()
        amounts.clear()
        amounts.putAll(value.progress)
        recalculateTotals()
        preferences = value.preferences
        setTarget(value.anchor)
        // The restored anchor counts as already saved, and any active session is dropped without
        // being written.
        savedAnchor = value.anchor
        annotations = value.annotations
        recent = value.recent
        history = value.history
        session = null
        savedSession = null
        progressVersion += 1
    }

    /**
     * The active session is listed first, so on a shared start its current time wins over the
     * history copy.
     */
    fun readingMillis(day: LocalDate? = null): Long =
        (listOfNotNull(session) + history)
            .distinctBy { it.start }
            .filter { day == null || localDate(it.start) == day }
            .sumOf { it.millis }

    /**
     * Days follow the device's current time zone.
     */
    private fun localDate(millis: Long) =
        Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()
}
