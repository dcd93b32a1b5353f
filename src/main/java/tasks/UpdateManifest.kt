/*
 * Fetches and parses the update manifest over HTTP and compares version strings. UpdateCheckTask
 * and UpdateDownloadTask share open for the manifest and for each file; both build addresses by
 * appending a name to the server base URL.
 */
package tasks

import app.model.AppSettings
import app.model.FileManifest
import java.net.HttpURLConnection
import java.net.URL

/**
 * The update manifest on the update server: its first line is the version offered, then one line
 * "file md5 size" per file. Files are fetched from the same base address.
 */
internal object UpdateManifest {
    const val NAME = "update.txt"

    fun open(url: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        // Timeouts are in milliseconds: 15 s to connect and 30 s between reads.
        connection.connectTimeout = 15000
        connection.readTimeout = 30000
        // Reading responseCode performs the request. Any status but 200 disconnects and throws
        // IOException, so callers only get connections whose body they can read.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            connection.disconnect()
            throw java.io.IOException("HTTP ${connection.responseCode} for $url")
        }
        return connection
    }

    /** The manifest, with only the files that differ from the local copies. */
    fun load(prefs: AppSettings): FileManifest {
        // The connection is closed in finally even when reading the text fails.
        val connection = open(prefs.buildServerBaseUrl() + NAME)
        val text = try {
            connection.inputStream.bufferedReader().readText()
        } finally {
            connection.disconnect()
        }
        val manifest = FileManifest(prefs.getFilesDirPath())
        manifest.loadManifest(text, null)
        return manifest
    }

    /** True when version a ("5.0.65") is above b ("5.0.64"), compared number by number. */
    fun isNewer(a: String, b: String): Boolean {
        // A part that is not a number counts as 0, so "5.0.x" compares like "5.0.0".
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        // The shorter version is padded with zeros. "5.1" against "5.0.99" differs by 1 at the
        // second part, so the result is true.
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        // Equal versions, including "5.0" against "5.0.0", are not newer.
        return false
    }
}
