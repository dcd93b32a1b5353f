/*
 * Each call returns a new AppLogger around log4j's logger named after the class.
 */
package logging

import org.apache.log4j.Logger

/**
 * Gives the app's logger for a class.
 */
object LoggerFactory {
    fun getLogger(clazz: Class<*>): AppLogger = AppLogger(Logger.getLogger(clazz))
}
