/*
 * Sets up logging on the first getInstance call and reuses that setup afterwards. It creates a
 * LogAppender with a pattern layout, attaches it and a SecondaryAppender to the log4j root logger,
 * and applies the level stored in shared preferences. The level and the upload base URL are kept
 * in one private preferences file, so they survive restarts. The appender receives the base URL
 * with the upload path appended, while only the base is stored.
 */
package logging

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import appenders.SecondaryAppender
import org.apache.log4j.Level
import org.apache.log4j.Logger
import org.apache.log4j.PatternLayout
import rhen.taxiandroid.ngui.TaxiApplication

class LogConfigurator {
    private val prefsName = "limeLogSharedPrefs"
    private val logLevelKey = "logLevel"
    private val sendApiUrlKey = "logSendApiUrl"
    private val uploadPath = "/autocabinet/uploadlog"
    /**
     * Date, logger name, level and message, then a line separator, so every formatted entry ends
     * its own line in the upload body.
     */
    private val logPattern = "%d [%c] %p : %m%n"
    private val logTag = "LimeLogConfigurator"

    private val rootLogger = Logger.getRootLogger()

    private val appender: LogAppender

    /**
     * Returns 0, which setLogLevel maps to OFF, when nothing is stored or the preferences cannot
     * be read.
     */
    private fun readLogLevel(): Int {
        try {
            return TaxiApplication.getApp().getSharedPreferences(
                    prefsName,
                    Context.MODE_PRIVATE
            ).getInt(logLevelKey, 0)
        } catch (ex: Exception) {
            Log.e(logTag, "error get from shared prefs", ex)
            return 0
        }
    }

    private fun saveLogLevel(logLevel: Int) {
        // Values outside 0..2 are stored as 0, the OFF that setLogLevel applies; for example 5 is
        // saved as 0.
        val level = if (logLevel < 0 || logLevel >= 3) 0 else logLevel
        // With commit = true the value is written to disk before edit returns.
        TaxiApplication.getApp().getSharedPreferences(
                prefsName,
                Context.MODE_PRIVATE
        ).edit(commit = true) { putInt(logLevelKey, level) }
    }

    /**
     * Stores the base URL without the upload path; getSendApiUrl appends the path again when
     * reading.
     */
    private fun saveSendApiUrl(sendApiUrl:String){
        TaxiApplication.getApp().getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit(commit = true) {
            putString(sendApiUrlKey, sendApiUrl)
        }
    }

    fun getAppender() = appender

    init {
        // The layout is set before the appender is attached, since LogAppender needs it to format
        // events. A null URL leaves uploads off until setSendApiUrl is called.
        appender = LogAppender()
        appender.apply {
            setSendUrl(getSendApiUrl())
            layout = PatternLayout(logPattern)
        }
        rootLogger.addAppender(appender)
        rootLogger.addAppender(SecondaryAppender())
        // Also writes the level it read back into the preferences.
        setLogLevel(readLogLevel())
    }

    companion object {
        private var instance: LogConfigurator? = null

        /**
         * Creates the configurator, and with it the appender and its threads, only on the first
         * call.
         */
        fun getInstance(): LogConfigurator {
            if (instance == null) {
                instance = LogConfigurator()
            }
            return instance!!
        }
    }

    /**
     * Returns the stored base plus the upload path, or null when nothing was stored or reading
     * failed.
     */
    fun getSendApiUrl(): String? {
        try {
            return TaxiApplication.getApp().getSharedPreferences(
                    prefsName,
                    Context.MODE_PRIVATE
            ).getString(
                    sendApiUrlKey, null
            )?.plus(uploadPath)
        } catch (ex: Exception) {
            Log.e(logTag, "error get from shared prefs", ex)
        }
        return null
    }
    /**
     * Maps 0 to OFF, 1 to INFO, 2 to DEBUG and any other value to OFF. For example, 7 turns
     * logging off and is saved as 0.
     */
    fun setLogLevel(logLevel: Int) {
        val level = when (logLevel) {
            0 -> Level.OFF
            1 -> Level.INFO
            2 -> Level.DEBUG
            else -> {
                Level.OFF
            }
        }
        rootLogger.level = level
        saveLogLevel(logLevel)
    }

    fun setSendApiUrl(sendApiUrl: String){
        // The sender picks up the new address at its next round.
        appender.setSendUrl(sendApiUrl + uploadPath);
        saveSendApiUrl(sendApiUrl)
    }
}
