/*
 * Shared setup for screens that need a live session. LoggedInSession saves the credentials, starts
 * Session against a DispatchServer, and waits until the login is done and the server's first state
 * has been answered. It also tracks every activity created so that close() can destroy them.
 * dispatchServer and whenPortsFree start the server, retrying while its ports are busy.
 * startedScreen looks through the whole app's starts for a screen class, and startedForResult
 * looks through one activity's starts, passing over the screens the session opens by itself.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.test.platform.app.InstrumentationRegistry
import app.model.AppSettings
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.PacketClientStateChangedResponse
import stubs.server.DispatchServer
import java.net.BindException

/** The stand-in dispatch server, and a Session logged in to it, for the screens that need one. */
internal class LoggedInSession(callsign: Int = 101, val server: DispatchServer = dispatchServer()) {
    private val service: ServiceController<Session>
    val session: Session
    /**
     * Keeps insertion order and holds no duplicates; filled by the lifecycle callbacks below.
     */
    private val screens = LinkedHashSet<Activity>()

    init {
        // Registered on the application, so screens started by the test or by the session are both
        // tracked.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, state: Bundle?) { screens.add(activity) }
            override fun onActivityDestroyed(activity: Activity) { screens.remove(activity) }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
        })
        (RuntimeEnvironment.getApplication() as TaxiApplication).prefs.setCredentials(AppSettings.Credentials(callsign, "secret"))
        service = Robolectric.buildService(Session::class.java).create().startCommand(0, 0)
        session = service.get()
        try {
            // Both waits fail with IllegalStateException (check inside idleUntil, checkNotNull
            // here), which the catch turns into cleanup before rethrowing.
            idleUntil(60000) { session.isLoggedIn() }
            // the state the server sends after the login has arrived
            checkNotNull(server.awaitPacket(PacketClientStateChangedResponse::class.java, 60000))
        } catch (e: IllegalStateException) {
            // Without closing, the server would keep its ports and the next start would wait in
            // whenPortsFree.
            close()
            throw e
        }
    }

    /**
     * Destroys the screens the test left open, so that their timers post nothing to the next test's
     * main looper (Robolectric runs those posts while it sets the next test up), then the session.
     */
    fun close(keepServer: Boolean = false) {
        // Copied first, because destroying an activity removes it from screens during the loop.
        screens.toList().forEach { InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(it) }
        service.destroy()
        // keepServer leaves the server running for a caller that still needs it.
        if (!keepServer) server.stop()
        // Runs now whatever the destruction posted.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Starts a stand-in, waiting while another test run on this machine holds its fixed ports. */
internal fun <T> whenPortsFree(start: () -> T): T {
    // Retries for up to 120 s.
    val deadline = System.currentTimeMillis() + 120000
    while (true) {
        try {
            return start()
        } catch (e: BindException) {
            if (System.currentTimeMillis() > deadline) throw e
            Thread.sleep(200)
        }
    }
}

internal fun dispatchServer(
    www: java.io.File = java.io.File("stubs/server/www"), data: java.io.File = java.io.File("stubs/server/data.json")
): DispatchServer = whenPortsFree {
    val server = DispatchServer(data, www)
    try {
        // A server that failed to bind is stopped before rethrowing, so the next try does not find
        // anything still held.
        server.start()
    } catch (e: BindException) {
        server.stop()
        throw e
    }
}

/** The screens the session opens by itself, whenever the server's state arrives. */
private val sessionScreens = listOf("frmConnecting", "frmToMainForm", "frmMessage").map { "rhen.taxiandroid.ngui.$it" }

/**
 * The newest screen of this class that the app started (by any context, the session's too). The screens
 * started up to it are forgotten (Robolectric hands the newest first), so that no later wait takes one of them.
 */
internal fun startedScreen(screen: Class<out Activity>): Intent {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    var found: Intent? = null
    idleUntil {
        // Takes starts newest first until one matches; those read past are dropped, and so is the
        // match.
        found = generateSequence { app.nextStartedActivity }.firstOrNull { it.component?.className == screen.name }
        found != null
    }
    // Starts older than the match are discarded as well.
    app.clearNextStartedActivities()
    return found!!
}

/** The next screen this activity started, past the ones the session started meanwhile. */
internal fun started(activity: Activity): Intent = startedForResult(activity).intent

internal fun startedForResult(activity: Activity): ShadowActivity.IntentForResult {
    var found: ShadowActivity.IntentForResult? = null
    idleUntil {
        val next = shadowOf(activity).nextStartedActivityForResult
        // Each pass takes one start; screens in sessionScreens are dropped, and the first other
        // one is kept.
        if (next != null && next.intent.component?.className !in sessionScreens) found = next
        found != null
    }
    return found!!
}
