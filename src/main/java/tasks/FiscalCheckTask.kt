/*
 * Runs one fiscal-receipt request in the background and exposes the answer through result, which
 * the listener reads after TaskRunner reports the task.
 */
package tasks

import app.net.NetException
import logging.LoggerFactory
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.PacketFiscalCheckRequest
import rhen.taxiandroid.protocol.PacketFiscalCheckResponse

/**
 * Asks the server for the fiscal receipt of the current trip (its trip token); recreate asks for
 * a new one after a failed attempt. The result stays null when the request failed.
 */
class FiscalCheckTask(private val recreate: Boolean) : BaseTask() {
    var result: PacketFiscalCheckResponse.FiscalCheckResult? = null
        private set

    override fun run() {
        // Without a current session nothing is sent and result stays null.
        val session = Session.getCurrent() ?: return
        try {
            val request = PacketFiscalCheckRequest(session.getPrefs().loadTripToken(), recreate)
            result = session.request(request, PacketFiscalCheckResponse::class.java).result
        } catch (e: NetException) {
            LoggerFactory.getLogger(FiscalCheckTask::class.java).error("fiscal check failed", e)
        }
    }
}
