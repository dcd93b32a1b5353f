package logging

import org.apache.log4j.Logger

/**
 * Gives the app's logger for a class; getLogger, forClass and i are the names callers use.
 */
object LoggerFactory {
    fun getLogger(clazz: Class<*>): AppLogger = AppLogger(Logger.getLogger(clazz))

    fun forClass(clazz: Class<*>): AppLogger = getLogger(clazz)

    fun i(clazz: Class<*>): AppLogger = getLogger(clazz)
}
