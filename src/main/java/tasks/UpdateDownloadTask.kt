/*
 * Runs the update download as a ProgressTask. It reloads the manifest, streams each listed file
 * from the update server into a temporary file next to its target, and renames that file into
 * place once complete. Cancellation is checked before each file and after each buffer.
 */
package tasks

import app.model.AppSettings
import java.io.File
import java.io.FileOutputStream

/**
 * Downloads the files of the update manifest into the files directory, reporting the progress in
 * KiB. True when every file arrived. The update state is 3 afterwards.
 */
class UpdateDownloadTask(private val prefs: AppSettings) : ProgressTask() {
    override fun runTask(): Boolean {
        val storage = prefs.getFileStorage()
        storage.setUpdateState(2)
        try {
            val manifest = UpdateManifest.load(prefs)
            // A Long, so sizes past 2 GiB do not overflow the byte count.
            var loaded = 0L
            for (entry in manifest.getEntries()) {
                if (isCancelled) return false
                val name = entry.getFileName()!!
                val target = File(prefs.getFilesDirPath() + name)
                // Writing to a .part file first means an interrupted download never leaves a
                // half-written target.
                val part = File(target.path + ".part")
                val connection = UpdateManifest.open(prefs.buildServerBaseUrl() + name)
                try {
                    connection.inputStream.use { input ->
                        FileOutputStream(part).use { output ->
                            val buffer = ByteArray(16384)
                            while (true) {
                                if (isCancelled) return false
                                val n = input.read(buffer)
                                if (n < 0) break
                                output.write(buffer, 0, n)
                                loaded += n
                                // The count runs across all files. 20480 bytes loaded report 20,
                                // and integer division drops any partial KiB.
                                reportProgress((loaded / 1024).toInt())
                            }
                        }
                    }
                } finally {
                    // Also runs when a cancel check returns from inside the copy loop, after the
                    // streams have closed.
                    connection.disconnect()
                }
                // A failed rename ends with false, and files already renamed stay in place.
                if (!part.renameTo(target)) return false
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        } finally {
            // Set on every exit: success, false, cancel or exception.
            storage.setUpdateState(3)
        }
    }
}
