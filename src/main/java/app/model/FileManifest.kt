/*
 * Parses a text manifest whose first line is a name and whose other lines are "file checksum size"
 * triples, and keeps only the entries whose local copy under the data path is missing or has a
 * different MD5. loadManifest clears and refills the shared entries vector and totalSize on each
 * call, building a ManifestEntry per accepted line and asking FileHasher for the local checksum.
 * Callers read the result afterwards through getEntries, getTotalSize and getName, while
 * minVersion changes only through its setter.
 */
package app.model

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Formatter
import java.util.Vector

class FileManifest(pathToData: String) {
    /**
     * One parsed manifest line; its fields stay null or zero until loadManifest fills them through
     * the setters.
     */
    inner class ManifestEntry {
        private var fileName: String? = null

        private var checksum: String? = null

        private var size = 0

        private var flagged = false

        fun getChecksum(): String? {
            return checksum
        }

        fun getFileName(): String? {
            return fileName
        }

        fun getSize(): Int {
            return size
        }

        fun setChecksum(checksum: String?) {
            this.checksum = checksum
        }

        fun setFileName(fileName: String?) {
            this.fileName = fileName
        }

        fun setSize(size: Int) {
            this.size = size
        }

        fun setFlagged(flagged: Boolean) {
            this.flagged = flagged
        }
    }

    private var name: String? = null
    private val entries = Vector<ManifestEntry>()
    /**
     * Joined to each file name by plain string concatenation, so it must already end with a path
     * separator to name a file inside the directory.
     */
    private val dataPath = pathToData
    private var totalSize = 0
    private var minVersion = -1

    init {
        setName("")
    }

    fun getEntries(): Vector<ManifestEntry> {
        return entries
    }

    /**
     * Any exception while parsing is swallowed by the outer catch. For example, empty input with
     * no override fails at fileTokens[0] after entries were cleared but before totalSize is reset.
     */
    fun loadManifest(_strFromFile: String, nameOverride: String?) {
        try {
            _strFromFile.replace("\r", "")
            getEntries().clear()

            val fileTokens = _strFromFile.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()

            // Parse back the version number.
            if (nameOverride != null) {
                setName(nameOverride)
            } else {
                setName(fileTokens[0])
            }

            totalSize = 0
            // Iterate through all entries
            for (i in 1 until fileTokens.size) {
                val parts = fileTokens[i].split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                // Lines without exactly three space-separated parts, such as blank lines, are
                // skipped. A trailing space is tolerated because trailing empty parts are dropped,
                // and a trailing \r is stripped below.
                if (parts.size == 3) {
                    if (nameOverride != null) {
                        // Ignore all APK files here.
                        val fileNameUpper = parts[0].uppercase()
                        if (fileNameUpper.endsWith(".APK")) {
                            continue
                        }
                    }
                    val target: ManifestEntry = ManifestEntry()
                    target.setFileName(parts[0].replace("\r", "").replace(" ", ""))
                    target.setChecksum(parts[1].replace("\r", "").replace(" ", ""))
                    target.setFlagged(false)

                    try {
                        // A non-numeric size such as "12kb" becomes 0, so a kept entry adds
                        // nothing to totalSize.
                        target.setSize(parts[2].replace("\r", "").replace(" ", "").toInt())
                    } catch (e: Exception) {
                        target.setSize(0)
                    }

                    // Only entries whose local file checksum differs are kept.
                    var localChecksum = ""
                    try {
                        localChecksum = FileHasher.computeMd5(dataPath + target.getFileName()!!)
                    } catch (e: Exception) {
                        // Ignore.
                    }

                    // Case is ignored because toHex emits lowercase. Example: "x.dat AB12 1024"
                    // with no local file compares "" with "AB12", so the entry is kept and
                    // totalSize grows by 1024.
                    if (localChecksum.uppercase() != target.getChecksum()!!.uppercase()) {
                        totalSize += target.getSize()
                        entries.add(target)
                    }
                }
            }
        } catch (e: Exception) {
            // Ignore.
        }
    }

    fun getName(): String {
        return name!!.trim { it <= ' ' }.replace("\r", "").replace("\n", "")
    }

    fun getTotalSize(): Int {
        return totalSize
    }

    fun getMinVersion(): Int {
        return minVersion
    }

    fun setName(nameVersion: String) {
        // Inner spaces are removed too, so " v 1.2\r" becomes "v1.2"; getName can therefore rely
        // on name being non-null from init onward.
        name = nameVersion.trim { it <= ' ' }.replace("\r", "").replace("\n", "").replace(" ", "")
    }

    fun setMinVersion(minVersion: Int) {
        this.minVersion = minVersion
    }

    /**
     * Helper for computing MD5 checksums of local files.
     */
    internal object FileHasher {
        /**
         * Each byte becomes exactly two lowercase hex digits because Formatter prints a negative
         * Byte as its unsigned value. For example, -1 gives "ff", so a 16-byte MD5 yields 32
         * characters.
         */
        private fun toHex(array: ByteArray): String {
            val formatter = Formatter()
            for (i in array.indices) {
                formatter.format("%02x", array[i])
            }
            return formatter.toString()
        }

        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun computeMd5(fileName: String): String {
            // The whole file is read into one array sized from File.length. IOExceptions other
            // than FileNotFoundException propagate, and loadManifest then treats the local
            // checksum as "".
            val digest = MessageDigest.getInstance("MD5")

            val f = File(fileName)
            val size = f.length().toInt()
            val targetArray = ByteArray(size)
            try {
                // Prepare to read the file.
                val fs = FileInputStream(f)

                // Read the contents into the allocated byte array.
                fs.read(targetArray)

                // Close the stream.
                fs.close()
            } catch (fnf: FileNotFoundException) {
                // A missing file has no checksum, so it never matches a listed one.
                return ""
            }

            // Update the digest with the content of the array.
            digest.update(targetArray)
            return toHex(digest.digest())
        }
    }
}
