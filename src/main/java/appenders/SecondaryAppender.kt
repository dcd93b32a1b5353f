/*
 * The log level picks the logcat call: ERROR and above go to Log.e, WARN to Log.w, INFO to Log.i
 * and anything lower to Log.d. Each call passes the event's throwable if there is one.
 */
package appenders

import android.util.Log
import org.apache.log4j.AppenderSkeleton
import org.apache.log4j.Level
import org.apache.log4j.spi.LoggingEvent

/**
 * Copies every log4j event to logcat, tagged with the logger name.
 */
class SecondaryAppender : AppenderSkeleton() {

    override fun requiresLayout(): Boolean = false

    override fun append(event: LoggingEvent) {
        // For example, logger name app.tariff.TripRecorder gives tag TripRecorder. A name without
        // dots is used whole.
        val tag = event.loggerName.substringAfterLast('.')
        val msg = event.renderedMessage ?: ""
        val t = event.throwableInformation?.throwable
        when {
            event.getLevel().isGreaterOrEqual(Level.ERROR) -> Log.e(tag, msg, t)
            event.getLevel().isGreaterOrEqual(Level.WARN) -> Log.w(tag, msg, t)
            event.getLevel().isGreaterOrEqual(Level.INFO) -> Log.i(tag, msg, t)
            else -> Log.d(tag, msg, t)
        }
    }

    override fun close() {}
}
