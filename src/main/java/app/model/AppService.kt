/*
 * Sends named events through EventReporter: a screen event carrying the activity's simple class
 * name, plus events for exit reasons, shown messages and registration results. start activates
 * EventReporter for the application.
 */
package app.model

import analytics.EventReporter
import android.app.Activity
import android.app.Application
import android.content.Context

/**
 * The app's tracker: reports screens, registration and exit reasons to analytics.
 */
class AppService(private val context: Context) {

    fun setCurrentActivity(activity: Activity) {
        // Uses the runtime class, so each subclass screen is reported under its own simple name.
        EventReporter.reportEvent("screen", mapOf("name" to activity.javaClass.simpleName))
    }

    fun onActivityStart(activity: Activity) = setCurrentActivity(activity)

    fun reportExitReasons(reasons: String) {
        EventReporter.reportEvent("exit_reasons", mapOf("reasons" to reasons))
    }

    fun messageShown() {
        EventReporter.reportEvent("fcm_message_shown")
    }

    fun onRegistered() {
        EventReporter.reportEvent("registered")
    }

    fun onRegisterError(error: String) {
        EventReporter.reportEvent("register_error", mapOf("error" to error))
    }

    companion object {
        fun start(app: Application) {
            EventReporter.activate(app)
        }
    }
}
