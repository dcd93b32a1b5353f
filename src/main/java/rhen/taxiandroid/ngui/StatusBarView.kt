/*
 * The text is built from the current time as HH:mm and from whether Session.getCurrent() reports a
 * login. tick is started by attach and stopped by detach, and register and unregister are only
 * aliases for those two.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import rhen.taxiandroid.comm.Session

/**
 * The status strip of the working screens: the time and whether the session is connected. While
 * attached it refreshes itself every second.
 */
class StatusBarView(activity: Activity) : TextView(activity) {
    private val handler = Handler(Looper.getMainLooper())
    private val timeFormat = SimpleDateFormat("HH:mm")
    /**
     * The runnable reposts itself after every refresh, so it keeps running until removeCallbacks
     * takes it off the main-looper queue.
     */
    private val tick = object : Runnable {
        override fun run() {
            refresh()
            handler.postDelayed(this, 1000)
        }
    }

    init {
        gravity = Gravity.CENTER
    }

    fun refresh() {
        // A null session counts as offline, just as a session that is not logged in does.
        val online = Session.getCurrent()?.isLoggedIn() == true
        text = timeFormat.format(Date()) + "   " + (if (online) "На связи" else "Нет связи")
    }

    fun attach(activity: Activity) {
        // Pending ticks are removed first, so calling attach twice still leaves only one loop
        // running.
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    fun detach(activity: Activity) {
        handler.removeCallbacks(tick)
    }

    fun register(activity: Activity) = attach(activity)

    fun unregister(activity: Activity) = detach(activity)
}

typealias STATUSBAR = StatusBarView
