/*
 * Registers a lifecycle callback on the application that forwards each onActivityStarted to the
 * application's tracker and leaves all other callbacks empty. Every install call adds another
 * callback, so one call is needed for one report per start.
 */
package app.model

import android.app.Activity
import android.app.Application
import android.os.Bundle
import rhen.taxiandroid.ngui.TaxiApplication

/**
 * Tells the tracker about every screen that starts.
 */
object AppInitializer {
    fun install(app: Application) {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // Runs on every start, a return to an existing screen included, so a screen is
                // reported each time it becomes visible.
                TaxiApplication.getApp().tracker.onActivityStart(activity)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
