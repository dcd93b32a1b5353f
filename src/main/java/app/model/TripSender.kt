/*
 * Stores finished trips in TripDatabase and retries sending them through the Session that the
 * context must implement. A Timer made at construction runs sendTrips at once and then every
 * sendPeriodMs. addTrip stores first and restarts the timer, and both share lock.
 */
package app.model

import android.content.Context
import logging.LoggerFactory
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.TripInfo
import java.util.Timer
import java.util.TimerTask

/**
 * Периодически отправляет сохранённые поездки.
 */
class TripSender(
    context: Context
) {

    private lateinit var timerSend: Timer

    /**
     * Throws ClassCastException at construction if the context does not implement Session.
     */
    private val session: Session = context as Session

    private val tripStore = TripDatabase(context)

    private val fallbackStore = LegacyTripDatabase(context)

    private val sendPeriodMs = 10000

    private val lock = Any()

    private var pendingTrips: MutableList<TripInfo> = mutableListOf()

    private val log = LoggerFactory.getLogger(TripSender::class.java)

    init {
        startTimer()
    }

    private fun restartTimer() {
        // A cancelled Timer cannot be rescheduled, so startTimer builds a new one.
        timerSend.cancel()
        startTimer()
    }

    private fun startTimer() {
        timerSend = Timer()
        timerSend.schedule(
            object : TimerTask() {
                override fun run() {
                    // Caught so that an exception does not end the Timer thread and stop later
                    // sends.
                    try {
                        sendTrips()
                    } catch (e: Exception) {
                        log.error("timerSendTrips() error ", e)
                    }
                }
            },
            0,
            sendPeriodMs.toLong()
        )
    }

    private fun sendTrips() {
        // Trips are sent only when getState() returns 3. Otherwise the tick does nothing and
        // the trips stay queued.
        if (session.getState() != 3) return
        synchronized(lock) {
            log.debug("timerSendTrips() (tripList.size()=" + pendingTrips.size + ")")
            // The queue is reloaded from tripStore, which holds every trip added (addTrip stores
            // first), so trips stored before a restart are sent too and never deleted unsent.
            pendingTrips = tripStore.selectTrips().toMutableList()
            // Keeps the trips for which trySendTrip returns false. For example, 3 stored and 2
            // sent leaves 1.
            val unsentTrips = pendingTrips.filter { trip ->
                log.debug("trySendTrip from List: $trip")
                !session.trySendTrip(trip)
            }.toMutableList()
            // Both stores are emptied, then only the unsent trips are written back.
            tripStore.deleteAll()
            fallbackStore.deleteAll()
            for (tripInfo in unsentTrips) {
                tripStore.addTrip(tripInfo)
            }
            pendingTrips = unsentTrips
        }
    }

    fun addTrip(trip: TripInfo) {
        synchronized(lock) {
            tripStore.addTrip(trip)
            pendingTrips.add(trip)
            // The new timer's immediate run blocks on lock until this method returns.
            restartTimer()
        }
    }

    fun stopTimer() {
        timerSend.cancel()
    }

    fun hasPending(tripToken: String): Boolean {
        synchronized(lock) {
            return tripStore.selectTrips().map { it.uuid }.any { tripToken == it }
        }
    }
}
