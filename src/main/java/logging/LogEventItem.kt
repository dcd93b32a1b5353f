package logging

import org.apache.log4j.spi.LoggingEvent

/**
 * A logging event waiting in LogAppender's queue for the writer thread.
 */
class LogEventItem(val event: LoggingEvent) : QueueItem()
