/*
 * Wraps one log4j Logger and forwards each call at the matching level. isEnabled reports INFO, not
 * DEBUG.
 */
package logging

import java.util.Date
import org.apache.log4j.Level
import org.apache.log4j.Logger

/**
 * The app's logger: writes through log4j, so the root appenders that LogConfigurator attaches get
 * every line.
 */
class AppLogger(private val logger: Logger) {

    val isEnabled: Boolean
        get() = logger.isInfoEnabled

    val isDebugEnabled: Boolean
        get() = logger.isDebugEnabled

    fun debug(msg: String) = logger.debug(msg)

    fun info(msg: String) = logger.info(msg)

    fun warn(msg: String) = logger.warn(msg)

    fun warn(msg: String, t: Throwable?) = logger.warn(msg, t)

    /**
     * The two strings are joined with one space into a single WARN message.
     */
    fun warn(msg: String, detail: String) = logger.warn("$msg $detail")

    fun error(msg: String) = logger.error(msg)

    fun error(msg: String, t: Throwable?) = logger.error(msg, t)

    /**
     * Written at INFO as the tag, the Date's toString and the message, separated by spaces.
     */
    fun log(tag: String, time: Date, msg: String) = logger.log(Level.INFO, "$tag $time $msg")
}
