/*
 * One stored log line with its time, as loaded for upload.
 */
package logging

data class TimestampedMessage(val message: String, val timestamp: Long) {
    override fun toString(): String = "Message(message=$message, timestamp=$timestamp)"
}
