/*
 * prepare records the default handler found at that moment, and the handler from handler() logs
 * each uncaught exception before delegating to that record. prepare must run before handler() is
 * set as the default, or previous stays null and only the stderr fallback runs.
 */
package app.model

import logging.LoggerFactory

/**
 * Logs an uncaught exception and hands it on to the handler that was installed before.
 */
object CrashHandler {
    private var previous: Thread.UncaughtExceptionHandler? = null
    private val handler = Thread.UncaughtExceptionHandler { thread, e ->
        LoggerFactory.getLogger(CrashHandler::class.java).error("Uncaught exception in ${thread.name}", e)
        val before = previous
        if (before != null) {
            before.uncaughtException(thread, e)
        } else {
            // No handler before this one (a plain JVM): print it as the JVM would.
            System.err.print("Exception in thread \"${thread.name}\" ")
            e.printStackTrace()
        }
    }

    /** Remembers the current default handler, unless it is this one. */
    fun prepare() {
        val current = Thread.getDefaultUncaughtExceptionHandler()
        // Skipping itself keeps a later prepare from making the handler delegate to itself
        // endlessly.
        if (current !== handler) {
            previous = current
        }
    }

    fun handler(): Thread.UncaughtExceptionHandler = handler
}
