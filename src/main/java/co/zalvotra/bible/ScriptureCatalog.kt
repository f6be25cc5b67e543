/*
 * Serves Bible text from a read-only SQLite catalog bundled in the app assets, and installs it
 * into no-backup storage the first time the class is constructed. The constructor reads the KJV
 * rows once. From them it builds the canonical verse list and the per-chapter and per-book counts,
 * which the other methods use to check references and lay out chapters. Reader indexes and chapter
 * contents load lazily and are kept in small LRU caches. provider wraps the chapter loader so that
 * it runs on the IO dispatcher.
 */
package co.zalvotra.bible

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.LruCache
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ScriptureCatalog(private val context: Context) {
    private val database: SQLiteDatabase
    val canon: List<Ref>
    private val canonicalKeys: Set<String>
    private val chapterRefs: Map<Pair<String, Int>, List<Ref>>
    val chapterSizes: Map<Pair<String, Int>, Int>
    val bookSizes: Map<String, Int>
    val chapterCounts: Map<String, Int>
    /**
     * Holds up to 28 loaded chapters, keyed as translation/book/chapter, and up to 3 translation
     * indexes.
     */
    private val cache = LruCache<String, ChapterContent>(28)
    private val indexes = LruCache<String, ReaderIndex>(3)

    init {
        // Copy the bundled catalog out of the assets on first use so SQLite can open it.
        val installed = File(context.noBackupFilesDir, "scripture-catalog-v1.db")
        // Writing to a temp file and then renaming it keeps a half-copied catalog off the
        // installed path. The finally clause removes the temp file, which no longer exists after a
        // successful rename.
        if (!installed.isFile) {
            val staged = File.createTempFile("scripture-", ".db", context.noBackupFilesDir)
            try {
                context.assets.open("scripture/catalog-v1.db").use { source ->
                    FileOutputStream(staged).use { source.copyTo(it) }
                }
                // A failed rename is accepted only if the installed file exists anyway.
                if (!staged.renameTo(installed) && !installed.isFile) {
                    error("Could not install the offline Bible catalog.")
                }
            } finally {
                staged.delete()
            }
        }
        database = SQLiteDatabase.openDatabase(
            installed.path,
            null,
            SQLiteDatabase.OPEN_READONLY,
        )
        canon = database.rawQuery(
            "SELECT book,chapter,number,end_number FROM verse WHERE translation='KJV'",
            null,
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    val book = cursor.getString(0)
                    val chapter = cursor.getInt(1)
                    // A row may cover several verses: number 4 with end_number 6 adds verses 4, 5
                    // and 6. getValue throws for a book missing from bookOrder.
                    for (verse in cursor.getInt(2)..cursor.getInt(3)) {
                        add(Ref(book, chapter, verse))
                    }
                }
            }.sortedWith(
                compareBy<Ref> { bookOrder.getValue(it.book) }
                    .thenBy(Ref::chapter)
                    .thenBy(Ref::verse),
            )
        }
        canonicalKeys = canon.mapTo(HashSet(canon.size)) { it.key }
        chapterRefs = canon.groupBy { it.book to it.chapter }
        chapterSizes = chapterRefs.mapValues { (_, refs) -> refs.size }
        bookSizes = canon.groupingBy { it.book }.eachCount()
        // Counts distinct chapters per book: two (book, chapter) keys for one book give 2.
        chapterCounts = chapterSizes.keys.groupingBy { it.first }.eachCount()
    }

    fun valid(ref: Ref) = ref.key in canonicalKeys
    fun canonicalVerses(book: String, chapter: Int) = chapterRefs[book to chapter].orEmpty()

    fun index(code: String): ReaderIndex {
        // Unknown translation codes fall back to WEB, so the cache key and the query only ever use
        // a listed offline translation.
        val key = code.takeIf { translation -> offlineTranslations.any { it.code == translation } } ?: "WEB"
        indexes[key]?.let { return it }
        // Chapter numbers below come from the KJV counts, so a chapter this translation lacks
        // still gets its verse-0 heading, with no verses after it.
        val available = database.rawQuery(
            "SELECT book,chapter,number FROM verse WHERE translation=?",
            arrayOf(key),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(Ref(cursor.getString(0), cursor.getInt(1), cursor.getInt(2)))
            }.groupBy { it.book to it.chapter }
        }
        // Every chapter begins with a heading entry (verse 0), followed by its verses.
        val refs = books.flatMap { book ->
            (1..chapterCounts.getValue(book.code)).flatMap { chapter ->
                listOf(Ref(book.code, chapter, 0)) + available[book.code to chapter].orEmpty()
            }
        }
        return ReaderIndex(refs).also { indexes.put(key, it) }
    }

    /**
     * Unlike index, this uses the code as given, with no fallback. A chapter with no rows yields
     * an empty ChapterContent, which is cached like any other.
     */
    fun offline(code: String, book: String, chapter: Int) = cache["$code/$book/$chapter"] ?: database.rawQuery(
        "SELECT number,end_number,text,style,title FROM verse WHERE translation=? AND book=? AND chapter=? ORDER BY number",
        arrayOf(code, book, chapter.toString()),
    ).use { cursor ->
        ChapterContent(
            buildList {
                while (cursor.moveToNext()) add(
                    Verse(
                        Ref(book, chapter, cursor.getInt(0)),
                        cursor.getInt(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                    ),
                )
            },
        )
    }.also { cache.put("$code/$book/$chapter", it) }

    fun provider(code: String): TranslationProvider = object : TranslationProvider {
        // first throws when the code is not in offlineTranslations, at the moment the provider is
        // created.
        override val translation = offlineTranslations.first { it.code == code }
        override suspend fun load(book: String, chapter: Int) = withContext(Dispatchers.IO) {
            offline(code, book, chapter)
        }
    }
}
