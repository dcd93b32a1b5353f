/*
 * Gives each test in a subclass a fresh LoggedInSession: logIn builds it and waits until the
 * server has the client's answer to the login's state, close tears it down, and server and session
 * read through to it.
 */
package rhen.taxiandroid.ngui

import org.junit.After
import org.junit.Before
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.PacketClientStateChangedResponse
import stubs.server.DispatchServer

/** Base of the order and chat screen tests: a session logged in to the stand-in as 101. */
abstract class LoggedIn {
    /**
     * lateinit, so server and session throw if they are read before logIn has run.
     */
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
}
