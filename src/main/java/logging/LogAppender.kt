/*
 * Buffers log4j events in a bounded in-memory queue, stores them in a local SQLite table through
 * LogDbOpenHelper, and periodically uploads the stored rows with HTTP POST. append only enqueues.
 * One background thread, writeLoop, drains the queue, formats each event and inserts it with a
 * unique, increasing time. A second thread, sendPending, wakes every few minutes, trims the table
 * and sends it in batches, deleting each batch once the server accepts it. The shared state flag
 * ends both loops: close enqueues a stop signal, and writeLoop sets the flag when it reaches that
 * signal.
 */
package logging

import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.apache.log4j.AppenderSkeleton
import org.apache.log4j.Layout
import org.apache.log4j.spi.LoggingEvent
import rhen.taxiandroid.ngui.TaxiApplication

class LogAppender:AppenderSkeleton() {
    /**
     * Full upload address. While it is null, the sender thread only trims the table and sends
     * nothing. The sender reads it at the start of each round, so a new value applies from the
     * next round.
     */
    private var sendUrl:String? = null
    /**
     * 180000 ms. The sender sleeps this long before every round, including the first one.
     */
    private val flushIntervalMs = 3 * 60 * 1000L
    private val tag = "LogAppender"

    private enum class State { Run, Stopped }

    /**
     * Holds at most 3000 items. When it is full, append blocks the logging thread in put until
     * writeLoop takes an item.
     */
    private val queue = LinkedBlockingQueue<QueueItem>(3000)
    /**
     * Largest number of rows sent in one POST. Rows are taken oldest first.
     */
    private val batchSize = 5000
    /**
     * Written by writeLoop and read by append, close and sendPending, each on a different thread.
     */
    @Volatile
    private var state = State.Run
    /**
     * Only writeLoop changes this after construction. It starts at the construction time, so every
     * stored time is at least that value.
     */
    private var lastTimestamp: Long = System.currentTimeMillis()
    private val dbHelper: LogDbOpenHelper

    override fun requiresLayout(): Boolean {
        return true
    }

    /**
     * Formats the event with the configured layout. When the layout reports that it ignores
     * throwables, the event's stack trace lines are appended after the formatted text, one per
     * line.
     */
    private fun formatEvent(event: LoggingEvent): String {
        val messageBuffer = StringBuffer()
        messageBuffer.append(layout.format(event))
        if (layout.ignoresThrowable()) {
            val s = event.throwableStrRep
            if (s != null) {
                var i = 0
                val len = s.size
                while (i < len) {
                    messageBuffer.append(s[i])
                    messageBuffer.append(Layout.LINE_SEP)
                    i++
                }
            }
        }
        return messageBuffer.toString()
    }

    /**
     * Joins the batch messages with no separator, so each message must carry its own line end. The
     * body is built in memory first so that Content-Length is known before sending. Returns true
     * only on HTTP 200 or 201; any other status or an exception gives false, and the connection is
     * disconnected in every case.
     */
    private fun sendBatch(batch: List<TimestampedMessage>):Boolean{
        val start = System.currentTimeMillis()
        var connection: HttpURLConnection? = null
        try {
            val url = URL(sendUrl)
            connection = url.openConnection() as HttpURLConnection
            connection.doOutput = true
            connection.useCaches = false
            val outputStream = ByteArrayOutputStream()
            for (msg in batch) {
                // Kotlin's String.toByteArray encodes the text as UTF-8.
                val bytes = msg.message.toByteArray()
                outputStream.write(bytes)
            }

            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "text/plain")
            connection.setRequestProperty("Content-Length", outputStream.size().toString())
            val app = TaxiApplication.getApp()
            // A server that never answers times out, so the next round can try again.
            connection.connectTimeout = app.prefs.defaultTimeout
            connection.readTimeout = app.prefs.defaultTimeout
            connection.setRequestProperty("L-Id", app.prefs.id())
            connection.setRequestProperty("L-Pozyvnoi", app.prefs.getCallsign().toString())
            // Sends the first message's time, which is the oldest because loadRecent orders rows
            // by time ascending. The batch is never empty here, since sendPending stops on an
            // empty load.
            connection.setRequestProperty("L-FMDate", batch.first().timestamp.toString())

            connection.outputStream.use { os ->
                os.write(outputStream.toByteArray())
                os.flush()
            }
            // Reading responseCode completes the request and waits for the reply, bounded by the
            // read timeout.
            val status = connection.responseCode
            if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED){
                Log.e(tag, "senddata = ${System.currentTimeMillis() - start}")
                return true
            }
            Log.e(tag, "senddata old code = ${System.currentTimeMillis() - start}")
            Log.e(tag, "error code $status")
            return false
        }catch (e:Exception){
            Log.e(tag, "senddata error = ${System.currentTimeMillis() - start}")

            Log.e(tag, "sendData", e)
            return false
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Runs on its own thread until state becomes Stopped. The flag is checked only after a full
     * sleep and round, so this loop may end up to one interval after the stop.
     */
    private fun sendPending(){
        while(state == State.Run){
            try {
                Thread.sleep(flushIntervalMs)
                // Trimming runs even while no URL is set, so the table stays capped when nothing
                // is uploaded.
                dbHelper.deleteOutdated()
                if (sendUrl == null)
                    continue
                // send stored entries in batches, removing each batch once the server accepted it
                while(true){
                    val batch = dbHelper.loadRecent(batchSize)
                    if (batch.size == 0)
                        break
                    // On failure the rows stay in the table, and the next round retries them
                    // starting from the oldest.
                    val sended = sendBatch(batch)
                    if (!sended) {
                        break
                    }
                    // Removes this batch and everything older. Because stored times are unique, no
                    // unsent row shares the last time. For example, a batch ending at time 1500
                    // deletes every row with time up to 1500, and the next load starts after it.
                    dbHelper.deleteBefore(batch.last().timestamp)
                }
            } catch (ex: Exception) {
                // A failed round is logged, and the next one runs after the interval.
                Log.e(tag, "sendToServer", ex)
            }
        }
    }

    /**
     * The only consumer of the queue, so all inserts and the time counter run on this thread.
     * Exceptions, including an interrupted take, are logged and the loop goes on. Only a
     * StopSignal ends it.
     */
    private fun writeLoop(){
        while(true){
            try {
                val item = queue.take()
                when (item) {
                    is LogEventItem -> {
                        val message = formatEvent(item.event)
                        // timestamps are kept strictly increasing so batches can be deleted by time
                        lastTimestamp = if (item.event.timeStamp > lastTimestamp) item.event.timeStamp else lastTimestamp + 1
                        dbHelper.addEntry(message, lastTimestamp)
                    }
                    is StopSignal -> {
                        // Items queued before the signal have already been written, because the
                        // queue is first in, first out.
                        state = State.Stopped
                        break
                    }
                }
            } catch (ex: Exception) {
                Log.e(tag, "writeDbRun", ex)
            }
        }
    }

    /**
     * Called by log4j for each event. Once the state is Stopped, events are dropped without
     * notice.
     */
    override fun append(event: LoggingEvent) {
        try {
            if (state == State.Run) {
                queue.put(LogEventItem(event))
            }
        } catch (ex: Exception) {
            Log.e(tag, "append", ex)
        }
    }

    /**
     * Blocks the caller, checking every 50 ms, until writeLoop has taken the stop signal and set
     * Stopped.
     */
    override fun close() {
        // Waits for room while the queue is full, so the stop signal is always queued.
        queue.put(StopSignal())
        while (state != State.Stopped) {
            try {
                Thread.sleep(50)
            } catch (ex: Exception) {
                Log.e(tag, "close", ex)
            }
        }
    }

    fun setSendUrl(url:String?){
        sendUrl = url
    }

    init {
        Log.d(tag, "startInit")
        // Created before the threads start, so both loops can use it from their first step.
        dbHelper = LogDbOpenHelper(TaxiApplication.getApp())
        // Each new instance starts its own pair of worker threads on the same database.
        thread(block = :: sendPending)
        thread(block = :: writeLoop)
        Log.d(tag, "finishInit")
    }

}
