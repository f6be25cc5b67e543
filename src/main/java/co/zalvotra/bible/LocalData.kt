/*
 * Keeps the reader's user state in a local SQLite database with four tables: a key/value meta
 * table holding JSON-encoded preferences, anchor, recent refs and the manual undo record; per-key
 * progress amounts; JSON annotations keyed by id; and JSON reading sessions keyed by start time.
 * Writers serialize with one shared Gson instance and overwrite rows whose key already exists.
 * Multi-step writes go through the transaction helper so they commit or roll back together. load
 * builds a Backup from every table, export turns a Backup into JSON, decode parses and validates
 * imported JSON against a catalog, and restore wipes the tables and rewrites them from a Backup.
 */
package co.zalvotra.bible

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.Closeable
import java.io.Reader

class LocalData(context: Context) :
    SQLiteOpenHelper(context.applicationContext, "bible-user.db", null, 1),
    Closeable {
    private val gson = Gson()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        db.execSQL("CREATE TABLE progress (key TEXT PRIMARY KEY, amount REAL NOT NULL)")
        db.execSQL("CREATE TABLE annotation (key TEXT PRIMARY KEY, data TEXT NOT NULL)")
        db.execSQL("CREATE TABLE sessions (start INTEGER PRIMARY KEY, data TEXT NOT NULL)")
    }

    /**
     * The helper is created at version 1, and any upgrade that reaches here throws an
     * IllegalStateException naming both versions instead of altering tables.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        error("Missing user database migration $oldVersion → $newVersion")
    }

    /**
     * Returns the stored JSON text for key, or null when no row exists; use closes the cursor
     * either way.
     */
    private fun readMeta(key: String): String? {
        return readableDatabase
            .query("meta", arrayOf("value"), "key=?", arrayOf(key), null, null, null)
            .use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
    }

    private fun replace(table: String, values: ContentValues) {
        // CONFLICT_REPLACE turns an insert on an existing primary key into an overwrite.
        // insertWithOnConflict returns -1 on error, and check turns that into an exception, which
        // rolls back any enclosing transaction.
        check(writableDatabase.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1L)
    }

    private fun meta(key: String, value: Any?) {
        replace(
            "meta",
            ContentValues().apply {
                put("key", key)
                // A null value is stored as the JSON text null, not deleted; load decodes that
                // back to null and then falls back to its defaults.
                put("value", gson.toJson(value))
            },
        )
    }

    fun remember(anchor: Anchor) = meta("anchor", anchor)

    fun settings(preferences: Preferences) = meta("preferences", preferences)

    fun recent(refs: List<Ref>) = meta("recent", refs)

    /**
     * A saved translation code that is not among the offlineTranslations codes falls back to
     * "WEB". Both load and decode apply this, so an unsupported translation is replaced rather
     * than rejected.
     */
    private fun supportedPreferences(value: Preferences): Preferences =
        if (value.translation in offlineTranslations.map { it.code }) value
    else value.copy(translation = "WEB")

    /**
     * Only a normal return from action marks the transaction successful, so an exception rolls
     * everything back at endTransaction. Android nests inner calls, such as erase and record
     * inside restore, into the outer transaction, and any inner failure also rolls back the outer
     * one.
     */
    private fun <T> transaction(action: () -> T): T {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val result = action()
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Reads every table inside one transaction so the tables are seen together. A missing meta row
     * yields default Preferences, a default Anchor or an empty recent list.
     */
    fun load(): Backup = transaction {
        val preferences =
            readMeta("preferences")?.let { gson.fromJson(it, Preferences::class.java) }
                ?: Preferences()
        val anchor = readMeta("anchor")?.let { gson.fromJson(it, Anchor::class.java) } ?: Anchor()
        val recent =
            readMeta("recent")?.let { gson.fromJson(it, Array<Ref>::class.java).toList() }
                ?: emptyList()
        val db = readableDatabase

        val progress =
            db.rawQuery("SELECT key,amount FROM progress", null).use { cursor ->
                buildMap {
                    while (cursor.moveToNext()) put(cursor.getString(0), cursor.getFloat(1))
                }
            }
        val annotations =
            db.rawQuery("SELECT data FROM annotation", null).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) add(gson.fromJson(cursor.getString(0), Annotation::class.java))
                }
            }
        // Sessions come out newest first, ordered by their start key.
        val history =
            db.rawQuery("SELECT data FROM sessions ORDER BY start DESC", null).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) add(gson.fromJson(cursor.getString(0), ReadingSession::class.java))
                }
            }

        Backup(
            preferences = supportedPreferences(preferences),
            anchor = anchor,
            progress = progress,
            annotations = annotations,
            history = history,
            recent = recent,
        )
    }

    /**
     * An empty map returns before any statement is compiled. A zero amount deletes the row instead
     * of storing 0, so a missing key means no progress: {"a":0.5, "b":0} writes a=0.5 and removes
     * b.
     */
    private fun writeProgress(entries: Map<String, Float>) {
        if (entries.isEmpty()) return
        val db = writableDatabase
        db.compileStatement("INSERT OR REPLACE INTO progress (key,amount) VALUES (?,?)").use { write ->
            db.compileStatement("DELETE FROM progress WHERE key=?").use { remove ->
                entries.forEach { (key, value) ->
                    if (value == 0f) {
                        remove.bindString(1, key)
                        remove.executeUpdateDelete()
                    } else {
                        write.bindString(1, key)
                        write.bindDouble(2, value.toDouble())
                        // executeInsert returns -1 on failure, and check turns that into an
                        // exception that aborts the caller's transaction.
                        check(write.executeInsert() != -1L)
                    }
                }
            }
        }
    }

    /**
     * Progress and the optional session are written in one transaction. Sessions are keyed by
     * start, so a second session with the same start replaces the first.
     */
    fun record(entries: Map<String, Float>, session: ReadingSession?) {
        transaction {
            writeProgress(entries)
            session?.let {
                replace(
                    "sessions",
                    ContentValues().apply {
                        put("start", it.start)
                        put("data", gson.toJson(it))
                    },
                )
            }
        }
    }

    fun lastManual(): ManualChange? =
        readMeta("manual_undo")?.let { gson.fromJson(it, ManualChange::class.java) }

    fun recordManual(entries: Map<String, Float>, change: ManualChange?) = transaction {
        writeProgress(entries)
        // Passing null clears the stored undo record, so lastManual returns null afterwards.
        if (change == null) writableDatabase.delete("meta", "key=?", arrayOf("manual_undo"))
        else meta("manual_undo", change)
    }

    fun annotation(value: Annotation) {
        // An annotation that reports itself empty deletes its row by id instead of being stored.
        if (value.empty) {
            writableDatabase.delete("annotation", "key=?", arrayOf(value.id))
            return
        }
        replace(
            "annotation",
            ContentValues().apply {
                put("key", value.id)
                put("data", gson.toJson(value))
            },
        )
    }

    fun erase(progress: Boolean, annotations: Boolean) = transaction {
        // Clearing progress also clears reading sessions and the manual undo record. Preferences,
        // anchor and recent refs are never touched.
        if (progress) {
            writableDatabase.delete("progress", null, null)
            writableDatabase.delete("sessions", null, null)
            writableDatabase.delete("meta", "key=?", arrayOf("manual_undo"))
        }
        if (annotations) writableDatabase.delete("annotation", null, null)
    }

    fun export(value: Backup): String = gson.toJson(value)

    fun decode(source: Reader, catalog: ScriptureCatalog): Backup {
        val maxCharacters = 16_000_000
        val buffer = CharArray(DEFAULT_BUFFER_SIZE)
        val text = StringBuilder()
        while (true) {
            val count = source.read(buffer)
            if (count < 0) break
            // The limit is checked before each chunk is appended, so the builder never holds more
            // than 16,000,000 characters.
            require(text.length + count <= maxCharacters) { "This backup exceeds 16 MB." }
            text.appendRange(buffer, 0, count)
        }
        val raw = JsonParser.parseString(text.toString()).asJsonObject
        // A missing version field gives null, which is not 1, so the backup is rejected.
        require(raw["version"]?.asInt == 1) { "This backup version is unsupported." }
        // Presence is checked explicitly because Gson does not reject absent fields and would
        // leave them at defaults or null.
        listOf("preferences", "anchor", "progress", "annotations", "history", "recent").forEach { key ->
            require(raw.has(key) && !raw[key].isJsonNull) { "The backup is incomplete." }
        }
        val value = gson.fromJson(raw, Backup::class.java)
        require(catalog.valid(value.anchor.ref))
        require(value.anchor.fraction in 0f..1f)
        value.progress.forEach { (key, amount) ->
            val ref = Ref.fromKey(key)
            // Each progress key must parse back into a Ref that the catalog accepts, with an
            // amount between 0 and 1.
            require(ref != null && catalog.valid(ref) && amount in 0f..1f)
        }
        value.annotations.forEach {
            val start = it.passage.ref
            // The passage runs from its start verse to end within the same chapter. For example,
            // start verse 3 with end 5 needs verse 5 to be valid. A null category counts as 0.
            require(
                catalog.valid(start) &&
                    it.passage.end >= start.verse &&
                    catalog.valid(start.copy(verse = it.passage.end)) &&
                    (it.category ?: 0) in 0..3 &&
                    it.note.length <= 50_000 &&
                    it.snippet.length <= 2_000
            )
        }
        value.history.forEach {
            // Session duration is capped at 86,400,000 ms, which is one day, and start must be
            // positive.
            require(it.millis in 0..86_400_000L && it.start > 0 && catalog.valid(it.ref))
        }
        require(value.recent.size <= 20 && value.recent.all(catalog::valid))
        value.preferences.let { preferences ->
            require(
                preferences.theme in listOf("Dark", "Traditional", "System") &&
                    preferences.font in listOf("Source Serif 4", "Noto Serif", "Sans Serif") &&
                    Regex("#[0-9A-Fa-f]{6}").matches(preferences.accent) &&
                    preferences.fontSize in 17..42 &&
                    preferences.lineSpace in 1.15f..1.9f &&
                    preferences.margin in 14..56 &&
                    preferences.starBrightness in 0f..1f &&
                    preferences.starSpeed in 0f..2f &&
                    preferences.motionScale in 0f..1f &&
                    preferences.wpm in 40..900 &&
                    preferences.readingWpm in 40..900 &&
                    preferences.sensitivity in 0.5f..1.5f &&
                    preferences.idleMinutes in 1..20 &&
                    preferences.introSeconds in 3..15
            )
            require(
                preferences.categories.size == 4 &&
                    preferences.categories.all {
                        it.name.isNotBlank() &&
                            it.name.length <= 40 &&
                            it.description.length <= 160 &&
                            Regex("#[0-9A-Fa-f]{6}").matches(it.color)
                    }
            )
        }
        return value.copy(preferences = supportedPreferences(value.preferences))
    }

    fun restore(value: Backup) = transaction {
        // Everything runs in one transaction, so a failure part-way leaves the earlier data
        // intact. Progress is written with no session. Each history entry is then recorded with an
        // empty map, which writeProgress skips.
        erase(progress = true, annotations = true)
        settings(value.preferences)
        remember(value.anchor)
        recent(value.recent)
        record(value.progress, null)
        value.annotations.forEach(::annotation)
        value.history.forEach { record(emptyMap(), it) }
    }
}
