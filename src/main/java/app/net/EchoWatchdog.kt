/*
 * Runs a background thread, started by the constructor, that checks a `Session` about once a
 * second while its state is 3. When idle time exceeds the echo timeout, it requests an echo and
 * marks it sent. When nothing has been received within the long timeout, it asks the session to
 * reconnect. `shutdown()` sets a volatile flag that ends the loop at the next check.
 */
package app.net

import logging.AppLogger
import logging.LoggerFactory
import rhen.taxiandroid.comm.Session

class EchoWatchdog : Thread, Runnable {
    @Volatile
    private var stopped: Boolean = false
    private val session: Session
    private val log: AppLogger = LoggerFactory.getLogger(EchoWatchdog::class.java)

    constructor(session: Session) {
        this.session = session
        // `session` is assigned before `start()` because `run()` reads it as soon as the thread
        // begins.
        start()
    }

    fun shutdown() {
        this.stopped = true
    }

    override fun run() {
        // Both timeouts are read once, so settings changes made later do not reach a running
        // watchdog.
        val echoTimeout = session.getSettings()!!.echoTimeout
        val rxTimeout = session.getSettings()!!.longTimeout
        // state 3: session is connected
        while (!stopped && session.getState() == 3) {
            if (session.getIdleTime() > echoTimeout) {
                log.debug("Echo request")
                session.requestEcho()
                session.markEchoSent()
            }
            if (session.getTimeSinceLastReceive() > rxTimeout) {
                log.debug("Receive Timeout. Reconnecting")
                session.reconnect()
            }
            try {
                // An interrupt only cuts this pause short; the loop still checks the flag and the
                // session state.
                sleep(1000)
            } catch (e: InterruptedException) {
            }
        }
    }
}
