/*
 * Fetches an Atom verse-of-the-day feed and returns the title of the entry whose updated date
 * matches a given day. bibleGatewayReference reads the response on the IO dispatcher, caps the
 * body size, and passes the text to parseDailyFeed, which walks the entries with a pull parser.
 * Any non-200 status, oversized body, DOCTYPE or missing match yields null.
 */
package co.zalvotra.bible

import android.util.Xml
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser

suspend fun bibleGatewayReference(day: LocalDate): String? = withContext(Dispatchers.IO) {
    val connection = URL("https://www.biblegateway.com/votd/get/?format=atom&version=KJV")
        .openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 1300
        connection.readTimeout = 1500
        // Redirects are not followed, so a 3xx response fails the status check below and returns
        // null.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "application/atom+xml")
        if (connection.responseCode != HttpURLConnection.HTTP_OK) return@withContext null
        val xml = connection.inputStream.bufferedReader().use { reader ->
            val characters = CharArray(4096)
            val out = StringBuilder()
            while (true) {
                val read = reader.read(characters)
                if (read < 0) break
                // A body over 64,000 characters makes the block yield null, which the elvis below
                // turns into a null result rather than parsing a truncated document.
                if (out.length + read > 64_000) return@use null
                out.appendRange(characters, 0, read)
            }
            out.toString()
        } ?: return@withContext null
        parseDailyFeed(xml, day)
    } finally {
        connection.disconnect()
    }
}

fun parseDailyFeed(xml: String, day: LocalDate): String? {
    // A document containing a DOCTYPE declaration, in any letter case, is rejected before parsing.
    if (xml.contains("<!DOCTYPE", ignoreCase = true)) return null
    val parser = Xml.newPullParser()
    parser.setInput(StringReader(xml))
    var title = ""
    var updated: LocalDate? = null
    var entryDepth = 0
    while (parser.eventType != XmlPullParser.END_DOCUMENT) {
        when (parser.eventType) {
            XmlPullParser.START_TAG -> if (parser.name == "entry") {
                entryDepth = parser.depth
                title = ""
                updated = null
            } else if (entryDepth > 0 && parser.depth == entryDepth + 1) {
                when (parser.name) {
                    "title" -> title = parser.nextText().trim().take(100)
                    "updated" -> updated = runCatching { LocalDate.parse(parser.nextText().trim().take(10)) }.getOrNull()
                }
            }
            XmlPullParser.END_TAG -> if (entryDepth == parser.depth && parser.name == "entry") {
                // The first matching entry wins, and any later entry for the same day is never
                // reached.
                if (updated == day && title.isNotEmpty()) return title
                entryDepth = 0
            }
        }
        // After nextText the parser sits on the child's end tag, so this call moves past it.
        parser.next()
    }
    return null
}
