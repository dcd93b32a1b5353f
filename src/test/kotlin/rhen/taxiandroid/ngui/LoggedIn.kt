package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.Intent
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.PacketClientStateChangedResponse
import stubs.server.DispatchServer

/** Base of the order and chat screen tests: a session logged in to the stand-in as 101. */
abstract class LoggedIn {
    private lateinit var stand: LoggedInSession
    val server: DispatchServer get() = stand.server
    val session: Session get() = stand.session

    @Before
    fun logIn() {
        stand = LoggedInSession()
        // the state that the login pushes is taken before a test pushes its own
        waitFor { server.received.any { it is PacketClientStateChangedResponse } }
    }

    @After
    fun close() {
        stand.close()
    }

    fun waitFor(condition: () -> Boolean) = idleUntil(condition = condition)

    /** Waits until a screen of this class has been started (by any context, the session's too). */
    fun startedScreen(screen: Class<out Activity>): Intent {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var found: Intent? = null
        waitFor {
            found = generateSequence { app.nextStartedActivity }.firstOrNull { it.component?.className == screen.name }
            found != null
        }
        return found!!
    }
}
