/*
 * Application object that sets up app-wide services once, in the main process. This covers
 * settings, sound, logging and the tracker. It also pauses or resumes the current Session as the
 * whole app moves between background and foreground. At startup it reports the reasons for the
 * app's last two process exits to the tracker. Its companion object keeps the single application
 * instance. It creates one named Firebase app for push messaging and works out the current process
 * name across Android versions.
 */
package rhen.taxiandroid.ngui

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex
import app.model.AppInitializer
import app.model.AppService
import app.model.AppSettings
import app.model.SoundPlayer
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import logging.LogConfigurator
import org.slf4j.LoggerFactory
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.system.LimeFirebaseMessagingService

class TaxiApplication : Application(), LifecycleObserver {

    lateinit var prefs: AppSettings
        private set
    lateinit var soundPlayer: SoundPlayer
        private set
    lateinit var tracker: AppService
        private set

    init {
        // The instance is set at construction, before attachBaseContext and onCreate, so getApp
        // works from then on.
        instance = this
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex has to be installed here, before onCreate, so that classes in the extra dex
        // files can be loaded.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()

        // Only the main process initializes the application
        if (currentProcessName().contains(":")) {
            // Processes whose name has a colon suffix stop here, so prefs, soundPlayer and tracker
            // stay unset in them and reading those throws. An empty name from currentProcessName
            // counts as the main process.
            return
        }

        AppService.start(this);

        // prefs is created before soundPlayer, because the sound path comes from it.
        prefs = AppSettings(this)

        soundPlayer = SoundPlayer(prefs.getSoundBasePath())
        LogConfigurator.getInstance()
        LoggerFactory.getLogger(TaxiApplication::class.java).debug("Application started")
        AppInitializer.install(this)

        tracker = AppService(this)

        // With this observer registered, the two annotated methods below get process-wide ON_STOP
        // and ON_START events rather than per-activity ones.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        logHistoricalProcessExitReasons()
    }

    /**
     * ON_STOP arrives when the last visible activity of the app stops.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        Session.getCurrent()?.pause()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        Session.getCurrent()?.resume()
    }

    private fun logHistoricalProcessExitReasons() {
        try {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // Process id 0 matches any process of the package. At most 30 records are
                // returned, newest first.
                val reasons = activityManager.getHistoricalProcessExitReasons("rhen.taxiandroid.ngui", 0, 30)
                if (reasons != null) {
                    try {
                        val firstTwo = reasons.take(2)
                        var res = ""
                        if (firstTwo.any()) {
                            for (item in firstTwo) {
                                // Each pattern's full match, such as "reason=N (text)", is split
                                // on "=" to keep "N (text)". An entry where a pattern finds
                                // nothing contributes "null". Two entries give "a / b ; c / d ; ".
                                // No entries give an empty string.
                                val reasonPattern = "reason=(\\d+) \\((.*?)\\)".toRegex()
                                val subReasonPattern = "subreason=(\\d+) \\((.*?)\\)".toRegex()
                                val reasonValue = reasonPattern.find(item.toString())
                                val subReasonValue = subReasonPattern.find(item.toString())
                                val firstReasonValue = reasonValue?.groupValues?.firstOrNull()?.split("=")?.lastOrNull()
                                val firstSubReasonValue = subReasonValue?.groupValues?.firstOrNull()?.split("=")?.lastOrNull()
                                res += "${firstReasonValue} / ${firstSubReasonValue} ; "
                            }
                        }
                        // A parse error skips this report, but the raw list is still logged below.
                        tracker.reportExitReasons(res)
                    } catch (e: Exception) {
                        LoggerFactory.getLogger(TaxiApplication::class.java).debug("error parse reason for AppMetrica ${e}")
                    }
                    LoggerFactory.getLogger(TaxiApplication::class.java).debug("${reasons}")
                }
            }
        } catch (e: Exception) {
            LoggerFactory.getLogger(TaxiApplication::class.java).debug("error logHistoricalProcessExitReasons ${e}")
        }
    }

    companion object {
        private lateinit var instance: TaxiApplication
        fun getApp(): TaxiApplication {
            return instance
        }

        private var messaging: FirebaseApp? = null
        /**
         * The Firebase app is created once, under the companion's lock. Later calls return it and
         * ignore their senderId. It gets its own name, so it does not replace a default Firebase
         * app.
         */
        fun initMessaging(senderId: String): FirebaseApp {
            synchronized(this) {
                if (messaging == null) {
                    val app = getApp()
                    val p =
                        FirebaseOptions.Builder()
                            .setApplicationId(app.getString(R.string.firebaseApplicationId))
                            .setGcmSenderId(senderId)
                            .setApiKey(app.getString(R.string.firebaseApiKey))
                            .setProjectId(app.getString(R.string.firebaseProjectId))
                    messaging = FirebaseApp.initializeApp(app, p.build(), "rhen.taxiandroid.ngui")
                    // where the library can't give a token (no push server), the request fails and nothing is sent
                    messaging!!.get(FirebaseMessaging::class.java).token.addOnSuccessListener { LimeFirebaseMessagingService.takeToken(it) }
                }
                return requireNotNull(messaging)
            }
        }

        /**
         * Android P and later give the process name directly. Older versions read it from
         * ActivityThread by reflection: currentProcessName on 4.3 and later, the package name
         * before that. Any reflection failure yields an empty string.
         */
        fun currentProcessName(): String {
            val sdkVer = Build.VERSION.SDK_INT
            if (sdkVer >= android.os.Build.VERSION_CODES.P) {
                return getProcessName()
            }
            try {
                val c = Class.forName("android.app.ActivityThread")
                return if (sdkVer >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    val getName = c.getDeclaredMethod("currentProcessName")
                    getName.invoke(null) as String
                } else {
                    val getName = c.getDeclaredMethod("currentPackageName")
                    getName.invoke(null) as String
                }
            } catch (ignored: Exception) {
                return ""
            }
        }
    }
}
