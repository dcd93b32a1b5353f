/*
 * Runs the taxi trip meter on top of AbstractTripMeter. In init it registers itself for GPS fixes,
 * network fixes and satellite status, and it drives the base class with a one-second tick timer.
 * Each accepted fix goes into onLocation under recorder.lock. begin starts or resumes a trip, and
 * pause and finish change its state. Each transition is written as a TripEvents debug entry, and
 * button actions also go out as PacketAppLogEventRequest through the Session that the context must
 * be. Coordinates wait in pendingPoint and lastEkipPoint until onUpdated sends them, finish queues
 * the trip with TripSender, and stop releases the location registrations and timers.
 */
package app.autooff

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.location.GnssStatus
import android.location.GpsStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.widget.Toast

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule


import logging.LoggerFactory

import app.model.AppSettings
import app.model.ServerClock
import app.model.TaxSumDatabase
import app.model.TripSender

import app.tariff.AbstractTripMeter
import app.tariff.AbstractTripMeter.State as TripState
import app.tariff.CreditCalculator
import app.tariff.GeoCalc
import app.tariff.TariffCalculator

import java.math.BigDecimal
import java.util.Date
import java.util.Timer
import java.util.TimerTask

import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.gps.data.triplog.CalcTripMInfo
import rhen.taxiandroid.gps.data.triplog.dto.GpsCoord
import rhen.taxiandroid.gps.data.triplog.dto.TripResult
import rhen.taxiandroid.gps.data.triplog.events.OnAddGpsPoint
import rhen.taxiandroid.gps.data.triplog.events.OnFinish
import rhen.taxiandroid.gps.data.triplog.events.OnGpsCoord
import rhen.taxiandroid.gps.data.triplog.events.OnPause
import rhen.taxiandroid.gps.data.triplog.events.OnResult
import rhen.taxiandroid.gps.data.triplog.events.OnResume
import rhen.taxiandroid.gps.data.triplog.events.OnSetTariff
import rhen.taxiandroid.gps.data.triplog.events.OnStart
import rhen.taxiandroid.gps.data.triplog.events.OnWaitModeChange
import rhen.taxiandroid.gps.data.triplog.events.TripEvents
import rhen.taxiandroid.ngui.R
import rhen.taxiandroid.ngui.TaxiApplication
import rhen.taxiandroid.protocol.OrderRecord
import rhen.taxiandroid.protocol.PacketAppLogEventRequest
import rhen.taxiandroid.protocol.PacketReportEkipCoordsRequest.PacketReportEkipCoordsRequestData.ReportEkipCoordGPSPointRecord
import rhen.taxiandroid.protocol.TripMInfo
import rhen.taxiandroid.protocol.tariff.TaxometrTariff

/**
 * The context passed in must also be a Session, because prefs casts it during construction. Below
 * API 30 this object also serves as the legacy GpsStatus.Listener.
 */
class TripMeter(val context: Context) : AbstractTripMeter(), LocationListener, GpsStatus.Listener {

    private val logger = LoggerFactory.getLogger(TripMeter::class.java)

    /**
     * Latest GPS fix taken while isSignalGood was true. Each such fix replaces it, and onUpdated
     * clears it after every send attempt.
     */
    private var pendingPoint: ReportEkipCoordGPSPointRecord? = null
    /**
     * Best network fix since the last send. The network listener replaces it only with a strictly
     * more accurate fix, and onUpdated clears it after every send attempt.
     */
    private var lastEkipPoint: ReportEkipCoordGPSPointRecord? = null

    fun isWaitConfirmed(): Boolean {
        return waitConfirmed
    }

    fun setConfirmed(confirmed: Boolean) {
        waitConfirmed = confirmed
    }

    /**
     * Inside this class only the two buttons of buildWaitDialog write this flag, and both write
     * false.
     */
    private var waitConfirmed = false
    @Volatile
    private var stopped: Boolean = false

    /**
     * Assigned in init before any listener or timer that can call it is registered. Its onAutoOff
     * callback turns paid waiting off through startWaiting(false).
     */
    lateinit var autoOff: AutoOffDetector
    val autoOffDetector: AutoOffDetector
        get() = autoOff

    /**
     * The detector is enabled for true and disabled for false before the base class changes the
     * waiting state.
     */
    override fun setWaiting(waiting: Boolean) {
        if (waiting) autoOff.enable()
        else autoOff.disable()
        super.setWaiting(waiting)
    }

    /**
     * The detector follows autoStarted, not the resulting state. prev captures isWaiting before
     * the base call, so a packet goes out only when a trip is running and the call actually
     * changed isWaiting.
     */
    override fun startWaiting(autoStarted: Boolean) {
        if (autoStarted) autoOff.enable()
        else autoOff.disable()
        val prev = isWaiting
        super.startWaiting(autoStarted)

        if (state != TripState.none && prev != isWaiting) {
            // The auto-off callback from init also arrives here with false, so an automatic
            // switch-off is logged with code 5 and the same button text as a manual press.
            val (code, text) = if (autoStarted) 4 to "Нажата кнопка «Платное ожидание»"
                else 5 to "Нажата кнопка «Отключить платное ожидание»"
            session.sendPacket(
                PacketAppLogEventRequest(
                    zone,
                    currentTime.time,
                    code,
                    text
                )
            )
        }
    }

    /**
     * Sets state to pause without touching isWaiting or autoOff. When begin later finds the trip
     * paused, it logs the resume and sets the state back to active.
     */
    fun pause() {
        waitingMode = false
        state = TripState.pause
        sendTripEvent(OnPause(currentTime.time))

        session.sendPacket(
            PacketAppLogEventRequest(
                zone,
                currentTime.time,
                1,
                "Нажата кнопка «Пауза»"
            )
        )
    }

    fun resume() {
        startTrip()
    }

    var logoName: String? = null
        private set

    /**
     * Order-count timer. begin replaces it whenever a trip starts or resumes, and finish and stop
     * cancel it.
     */
    private var timer: Timer? = Timer()

    /**
     * Holds the result of the last checkAddress call and stays false until that runs.
     */
    private var ekipInPlace = false

    fun isOnAddress(): Boolean {
        return ekipInPlace
    }

    /**
     * One-second tick timer started in init. stop cancels it and sets it to null.
     */
    private var tickTimer: Timer? = Timer()
    private val minIntervalMs: Int = 1000 // 1 сек.
    private var lastCostTime: Long = ServerClock.now().time

    private val locationManager: LocationManager
    private val networkListener: LocationListener

    /**
     * Serializes trip events for the debug log. KotlinModule is registered on it at the end of
     * init.
     */
    private val jsonMapper = ObjectMapper()
    /**
     * Only writes the event as JSON to the debug log, and only when logging is enabled.
     * Serialization exceptions are caught and dropped, so callers are never interrupted by them.
     */
    private fun sendTripEvent(event: TripEvents) {
        try {
            // Если лог включен - пишем (для отладки)
            if (logger.isEnabled  ) {
                logger.debug("TRIPTRIPTRIP " + jsonMapper.writeValueAsString(event))
            }
        } catch (e: Exception) {
        }
    }

    fun setLogo(logo: String?) {
        logoName = logo
    }

    /**
     * Precondition: tariff must be non-null, or tariff!! throws. The fixed sum is always zero
     * here.
     */
    private fun sendStartEvent() {
        val event = OnStart(currentTime.time, tariff!!, isWaiting, fixedsum = BigDecimal.ZERO)
        sendTripEvent(event)
    }

    /**
     * Shows msg.obj as a long Toast on the main looper, so onRouteStart and
     * showClientNotOutMessage can post from any thread. obj must be a String, or the cast fails.
     */
    private val messageHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            Toast.makeText(context, msg.obj as String, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Lazy, so it is only built when the API 30 branch in init or stop touches it.
     */
    private val gnssCallback: GnssStatus.Callback by lazy {
        object : GnssStatus.Callback() {
            override fun onFirstFix(ttffMillis: Int) {
                super.onFirstFix(ttffMillis)
                logger.debug("FirstFix GPS")
            }

            override fun onSatelliteStatusChanged(status: GnssStatus) {
                super.onSatelliteStatusChanged(status)
                // Stores the total satellite count, whereas the legacy listener counts only the
                // satellites used in the fix.
                goodFixes = status.satelliteCount
                checkSignal()
            }

            override fun onStarted() {
                super.onStarted()
                logger.debug("Started GPS")
            }

            override fun onStopped() {
                super.onStopped()
                logger.debug("Sopped GPS")
            }
        }
    }

    /**
     * Read once at construction, so a context that is not a Session fails here.
     */
    val prefs: AppSettings = (context as Session).getPrefs()

    /**
     * Both clocks start at construction, so idle times count from then until the first mark call.
     */
    private var lastSendTime: Long = System.currentTimeMillis()
    private var lastGpsTime: Long = System.currentTimeMillis()

    /**
     * Milliseconds since markGpsTime last ran. In this class only afterUpdate calls it, right
     * after starting a state save, so this value throttles saves.
     */
    fun getGpsIdleMs(): Long {
        return System.currentTimeMillis() - lastGpsTime
    }

    /**
     * Milliseconds since the last send attempt in onUpdated, which compares it with
     * prefs.getSendFrequency().
     */
    fun getSendIdleMs(): Long {
        return System.currentTimeMillis() - lastSendTime
    }

    /**
     * The credit limits come from the session's current order, so the result depends on which
     * order is current when this is called.
     */
    override fun roundCost(v: BigDecimal): BigDecimal {
        val orderInfo = session.getOrders().getCurrent()
        val calculator = CreditCalculator()

        // base = из активного базового тарифа, если он есть, иначе 1
        var base = BigDecimal.ONE
        val active = recorder.tariff

        if(active!=null) base = active.baseRound
        return calculator.applyCredit(v, orderInfo.maxcredit, orderInfo.maxcredit_percent, base)
    }

    val session: Session
        get() = context as Session

    /**
     * Alias for zone, which setOrder fills with the order idx or -1.
     */
    val orderId: Int
        get() = zone

    /**
     * Cached server-clock time that prepareUpdate refreshes. Every read of currentTime between two
     * refreshes sees the same timestamp.
     */
    private var startDate: Date? = ServerClock.now()


    /**
     * Returns the cached time, not the live clock. The tick task in init reads it without calling
     * prepareUpdate itself.
     */
    override val currentTime: Date
        get() {
            if (startDate == null) prepareUpdate()
            return startDate!!
        }

    fun markGpsTime() {
        lastGpsTime = System.currentTimeMillis()
    }

    fun markSendTime() {
        lastSendTime = System.currentTimeMillis()
    }

    /**
     * finish queues finished trips here through sendTripInfoToServer, and stop halts its timer.
     */
    val tripUploader: TripSender = TripSender(context)

    /**
     * Persisted meter state. begin and finish clear it, afterUpdate writes it at most once per
     * five seconds, and restoreTrip reads it back.
     */
    private val taxSumDatabase: TaxSumDatabase = TaxSumDatabase(context)

    /**
     * finish sets this and begin clears it. While it is set, refreshDisplay emits the OnResult
     * event instead of the cost log line.
     */
    private var finishRequested: Boolean = false

    private var waitingMode: Boolean = false

    fun setWaitingMode(mode: Boolean) {
        waitingMode = mode
    }

    /**
     * Comes from the R.bool.mockgps resource. When true, onLocationChanged drops mock fixes.
     * Otherwise it keeps them and treats them as having three good fixes.
     */
    private val ignoreMockGps: Boolean

    /**
     * autoOff is created before any listener or timer that can call it is registered.
     */
    init {
        testMode = false
        autoOff = AutoOffDetector(onAutoOff = { startWaiting(false) })
        // GPS and network updates are requested with zero minimum time and distance, so every fix
        // each provider produces is delivered. These calls need location permission and throw
        // without it.
        locationManager = context.getSystemService("location") as LocationManager
        locationManager.requestLocationUpdates("gps", 0L, 0.0f, this)
        networkListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // сетевую точку берём только если она точнее уже сохранённой
                val last = lastEkipPoint
                // Ties are rejected. With 20 m stored, a 20 m fix is dropped and a 15 m fix
                // replaces it. Once onUpdated has cleared lastEkipPoint, the next fix is always
                // taken.
                if (last != null && !(location.accuracy < last.accuracy)) return
                lastEkipPoint = ReportEkipCoordGPSPointRecord(
                    currentTime.time,
                    location.time,
                    location.longitude,
                    location.latitude,
                    location.speed,
                    location.accuracy
                )
            }

            override fun onProviderDisabled(provider: String) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onStatusChanged(
                provider: String,
                status: Int,
                extras: Bundle
            ) {
            }
        }
        locationManager.requestLocationUpdates("network", 0L, 0.0f, networkListener)
        // API 30 and above use GnssStatus.Callback on the main looper, and older versions use this
        // object as the deprecated GpsStatus listener. stop undoes whichever was chosen.
        if (Build.VERSION.SDK_INT >= 30) {
            locationManager.registerGnssStatusCallback(gnssCallback, Handler(Looper.getMainLooper()))
        } else {
            locationManager.addGpsStatusListener(this)
        }
        waitingMode = false
        lastUpdateTime = currentTime.time
        // Ticks every second, starting at once, on the timer's own thread. The auto-off detector
        // gets a tick only while isWaiting is true.
        tickTimer!!.schedule(object : TimerTask() {
            override fun run() {
                updateTimer()
                if (isWaiting) {
                    autoOff.onTick(currentTime.time)
                }
            }
        }, 0L, 1000L)
        jsonMapper.registerModule(KotlinModule())
        ignoreMockGps = context.resources.getBoolean(R.bool.mockgps)
    }

    /**
     * Runs entirely under recorder.lock. From none it plays the welcome sound, notifies the
     * Session and resets every counter under lock. From pause it logs the resume. Both paths then
     * set the state to active, restart the order timer and notify the trip panel.
     */
    override fun begin(dateStart: Date, withWaiting: Boolean) {

        synchronized(recorder.lock) {
            finishRequested = false
            prepareUpdate()
            lastUpdateTime = currentTime.time

            // The saved state is wiped even when the trip is already active, before the early
            // return below.
            taxSumDatabase.clearAll()

            waitingMode = false
            if (state === TripState.active) return@synchronized
            if (state === TripState.none) {
                // Passes the tariff's welcome sound, or null when there is no tariff or it has no
                // sound set.
                TaxiApplication.getApp().soundPlayer.playWelcome(if (tariff != null && tariff!!.taxometrSounds != null) tariff!!.taxometrSounds!!.welcome else null)
                (context as Session).onTaxometerStarted(withWaiting)
                synchronized(lock) {
                    waitingTime = 0
                    val costWaiting = recorder.activeTarificator?.costWaiting ?: BigDecimal.ZERO
                    // Paid waiting starts only when requested and the active tarificator charges
                    // for waiting. compareTo treats 0.00 as zero. With a zero cost or no
                    // tarificator, startWaiting(false) runs instead, which also disables autoOff.
                    val initialWaitingState = costWaiting.compareTo(BigDecimal.ZERO) != 0
                    startWaiting(withWaiting && initialWaitingState)
                    waitStart = if (isWaiting) currentTime.time else null
                    // Sent after startWaiting so the event records the resulting isWaiting. It
                    // also needs a non-null tariff.
                    sendStartEvent()
                    // Route points are cleared before addCurrentRoutePoint runs, so the trip
                    // starts with only the current position.
                    recorder.gpsPoints.clear()
                    addCurrentRoutePoint()
                    freeStandTime = 0
                    freeStandUsed = 0
                    totalTime = 0
                    pendingTime = 0
                    timeSinceFix = 0
                    standSum = 0
                    routeNum = -1
                    moveTime = 0
                    moveDistance = 0.0
                    totalDistance = 0.0
                    prevPoint = null
                    recorder.clearTripListAndReset()

                    movingThreshold = tarificator.minSpeed.toDouble()

                    timeStart = dateStart
                }
            }
            if (state === TripState.pause) {
                sendTripEvent(OnResume(currentTime.time))
                session.sendPacket(
                    PacketAppLogEventRequest(
                        zone,
                        currentTime.time,
                        2,
                        "Нажата кнопка «Продолжить»"
                    )
                )
            }

            // Reached from both none and pause. updateTimer runs once immediately instead of
            // waiting for the next tick.
            state = TripState.active
            updateTimer()

            // The delay is getOrderCount() seconds, for example 30 gives 30000 ms, and 0 posts at
            // once. The product is computed as Int before toLong, so values above about 2147483
            // overflow. The previous timer is cancelled, and the task cancels its own timer after
            // the first run, so the 10-hour period never repeats.
            if (prefs.getOrderCount() >= 0) {
                timer?.cancel()
                val orderTimer = Timer()
                timer = orderTimer
                orderTimer.schedule(object : TimerTask() {
                    override fun run() {
                        (context as Session).postEvent(10.toByte())
                        orderTimer.cancel()
                    }
                }, (prefs.getOrderCount() * 1000).toLong(), 10L * 60 * 60 * 1000)
            }

            session.getTripPanel().onTripStarted()
            if (zone == -1) {
                session.getTripPanel().onNoOrder()
            }
        }
    }

    /**
     * The only place that refreshes startDate. Callers run it before reading currentTime whenever
     * they need a fresh time.
     */
    override fun prepareUpdate() {
        startDate = ServerClock.now()
    }


    /**
     * Location updates and satellite status are removed on every call, but the timers are
     * cancelled only once, guarded by stopped. The tick timer is null afterwards.
     */
    fun stop() {
        locationManager.removeUpdates(this)
        locationManager.removeUpdates(networkListener)
        if (Build.VERSION.SDK_INT >= 30) {
            locationManager.unregisterGnssStatusCallback(gnssCallback)
        } else {
            locationManager.removeGpsStatusListener(this)
        }

        if (!stopped) {
            stopped = true;
            tickTimer?.cancel();
            tickTimer = null;
            // timer is cancelled but not set to null, so the timer!! in finish still holds after
            // stop.
            timer?.cancel();
            tripUploader.stopTimer()
        }
    }


    override fun onWaitingChanged(wait: Boolean) {
        sendTripEvent(OnWaitModeChange(currentTime.time, wait))
    }

    /**
     * Draws nothing itself. It updates lastCostTime, then logs either the final OnResult after
     * finish or a semicolon-separated cost line. Exceptions, such as from the tariff grid
     * calculation, are logged and dropped.
     */
    override fun refreshDisplay(force: Boolean) {
        // lastCostTime advances only after more than minIntervalMs or on force. For example, it
        // moves 1500 ms after the last mark but stays put at 800 ms.
        if ((currentTime.time - lastCostTime) > minIntervalMs || force) {
            lastCostTime = currentTime.time;
        }
        try {
            if (finishRequested) {
                // fixedCost is the total from the finished tariff's GPS grid over the recorded
                // points, or zero when there is no tariff.
                var fixedCost = BigDecimal.ZERO
                val finishedTariff = recorder.tariff
                if (finishedTariff != null) {
                    fixedCost = TariffCalculator.calculateTotalCost(
                        finishedTariff.gpsTariffGrid,
                        recorder.gpsPoints
                    )
                }

                sendTripEvent(
                    OnResult(
                        currentTime.time, TripResult(
                            recorder.distance,
                            recorder.sumAllDist,
                            recorder.totalTripTime,
                            pendingTime,
                            freeStandUsed,
                            rawCost,
                            moveTime,
                            recorder.trips.map { s: TripMInfo ->
                                CalcTripMInfo(
                                    s.orderId,
                                    s.cost,
                                    s.dist,
                                    s.distKoef,
                                    s.allDist,
                                    s.allDistKoef,
                                    s.idlePeriodMS,
                                    s.timeTrip,
                                    s.tarificator.idx,
                                    s.startTime,
                                    s.endTime,
                                    s.freeStand,
                                    s.idTariffCond,
                                    s.groupcost,
                                    s.routenum,
                                    s.timemove,
                                    s.waitPeriodMS
                                )
                            }.toMutableList(),
                            fixedCost,
                            recorder.totalWaitTime
                        )
                    )
                )
            } else {
                logger.debug("${currentTime.time}  COST ;" +
                        "${recorder.distance};" +
                        "${recorder.sumAllDist};" +
                        "${recorder.totalTripTime};" +
                        "${recorder.totalTripTime};" +
                        "${pendingTime};" +
                        "${freeStandUsed};" +
                        "${rawCost};" +
                        "${moveTime};" +
                        "${recorder.totalWaitTime}"
                )
            }
        } catch (e: Exception) {
            logger.error(e.toString())
        }
    }

    /**
     * Errors are written at info level.
     */
    override fun logError(string: String) {
        logger.info("${string}")
    }

    override fun logDebug(string: String) {
        // Debug lines are dropped while no trip is running.
        if (state != TripState.none && logger.isEnabled  ) {
            logger.debug("INFO ${string}")
        }
    }

    override fun logInfo(string: String) {
        if (  logger.isEnabled  )  logger.debug("INFO ${string}")
    }

    override fun beforeUpdate() {
    }

    /**
     * Applies even a null tariff, but logs OnSetTariff only for a non-null one.
     */
    fun setTariff(tariff: TaxometrTariff?) {
        applyTariff(tariff)
        if (tariff != null) {
            sendTripEvent(OnSetTariff(currentTime.time, tariff))
        }
    }

    /** The order the meter runs for; none gives -1, a trip without an order. */
    fun setOrder(order: OrderRecord?) {
        zone = order?.idx ?: -1
        setLogo(order?.nameLogo)
    }

    /** The order status that isRounded and restoreTrip read. */
    fun setStatus(status: Int) {
        session.getOrders().subState = status
    }

    /** The saved tariff by its idx; none matching leaves the meter without a tariff. */
    fun setTariffId(idx: Int) {
        setTariff(prefs.tariffs().firstOrNull { it.idx == idx })
    }

    override fun isRounded(): Boolean {
        val settings = context as Session
        return settings.getOrders().getStatus() == 9
    }


    /**
     * Follows the tariff's notCalcWithOutGps flag and gives false without a tariff. It does not
     * read stopped.
     */
    override fun isStopped(): Boolean
        = tariff?.notCalcWithOutGps?:false

    /**
     * Takes the seconds since the last route point's serverTime and compares them with
     * MAX_WAIT_MIN. For example, a point 400 s old gives Timed(6) because 400/60 truncates to 6,
     * and exactly 300 s is still ActiveState.
     */
    fun checkWaypoint(): WaypointState {
        val last = lastRoutePoint ?: return WaypointState.NoData
        val sec = (currentTime.time - last.serverTime) / 1000
        if (sec > MAX_WAIT_MIN) {
            val min = (sec / 60).toInt()
            return WaypointState.Timed(min)
        }
        return WaypointState.ActiveState
    }



    override fun onFreeStandStarted() {
    }

    /**
     * A radius of 0 turns the check off and always counts as on address. Otherwise a fix must
     * exist and distToOrder must be within the radius. Because distToOrder gives 0 for an order
     * without coordinates, such an order counts as in place.
     */
    fun checkAddress() {
        if (prefs.getRadius() == 0) {
            ekipInPlace = true
        } else {
            val prev = prevPoint
            ekipInPlace = prev != null && distToOrder <= prefs.getRadius()
        }
    }

    override fun afterUpdate() {
        // The state is saved on a new thread, and the mark is set right after the thread starts. A
        // save can therefore still be running when later updates arrive.
        if (getGpsIdleMs() > 5000) {   // 5 с
            Thread { taxSumDatabase.saveTaxometrState(this) }.start()
            markGpsTime()
        }
    }

    /**
     * The positive button carries the cancel text and only dismisses. The negative button carries
     * the go text: it loads the current order's tariff, idx and logo, resets the meter and
     * switches the screen.
     */
    fun buildWaitDialog(activity: Activity): AlertDialog {
        return AlertDialog.Builder(activity)
            .setMessage("Бесплатное время ожидания вышло. Перейти в таксометр для запуска в режиме платного ожидания?")
            .setCancelable(false)
            .setPositiveButton(
                "Отмена"
            ) { dialog, _ ->
                dialog.dismiss()
                setConfirmed(false)
            }
            .setNegativeButton(
                "Перейти"
            ) { dialog, _ ->
                val order = session.getOrders().getCurrent()
                setTariff(order.tariff)
                // zone is set from order.idx directly, without going through setOrder.
                zone = order.idx
                setLogo(order.nameLogo)
                reset()
                session.switchScreen(-2, 0)
                dialog.dismiss()
                setConfirmed(false)
            }
            .create()
    }

    fun addWaypoint() {
        onRouteStart()
    }

    /**
     * After the base call, a present lastRoutePoint counts as success, and the event plus a code-3
     * packet with the current routeNum go out. Otherwise an error toast is posted through
     * messageHandler.
     */
    override fun onRouteStart() {
        super.onRouteStart()
        if (lastRoutePoint != null) {
            sendTripEvent(OnAddGpsPoint(currentTime.time))
            session.sendPacket(
                PacketAppLogEventRequest(
                    zone,
                    currentTime.time,
                    3,
                    "Нажата кнопка «Заезд», " + routeNum
                )
            )
        } else {
            val msg = messageHandler.obtainMessage()
            msg.obj = "Ошибка добавления точки заезда"
            messageHandler.sendMessage(msg)
        }
    }

    fun showClientNotOutMessage() {
        // Built with new Message rather than obtainMessage. sendMessage still delivers it to
        // handleMessage, which shows obj as a toast.
        val msg = Message()
        msg.arg1 = 2
        msg.obj = "Клиент не выходит, Вы можете снять заказ по вине клиента"
        messageHandler.sendMessage(msg)
    }


    /**
     * Order matters. The saved state is wiped, then the base finish runs, then finishRequested is
     * set before the forced refreshDisplay so that call emits OnResult. The trip is queued after
     * the Session hears onTripFinished.
     */
    override fun finish(date: Date) {
        taxSumDatabase.clearAll()
        waitingMode = true
        super.finish(date)

        sendTripEvent(OnFinish(currentTime.time))
        finishRequested = true
        refreshDisplay(true);

        session.onTripFinished()
        sendTripInfoToServer()

        timer!!.cancel()
        // The total shown comes from the recorder's calcAllCost(true), not from rawCost.
        session.getTripPanel().showTotal(recorder.calcAllCost(true).toDouble())
    }

    /**
     * Sends only when sending is enabled (frequency not 0), the idle time exceeds the frequency
     * and at least one point is waiting. For example, with 10000 ms and 12 s since the last
     * attempt, a pending fix is sent, while at 8 s it waits.
     */
    override fun onUpdated() {
        try {
            if ((getSendIdleMs() > prefs.getSendFrequency())
                && prefs.getSendFrequency() != 0
                && (pendingPoint != null || lastEkipPoint != null)
            ) {
                try {
                    session.sendCoords(pendingPoint, lastEkipPoint)
                } finally {
                    pendingPoint = null
                    lastEkipPoint = null
                    markSendTime()
                }
            }
        } catch (e: Exception) {
            logger.warn("GPSMeter error in send GPS", e.toString())
        }
    }

    /**
     * Without a tariff only an error line is logged. After the trip is queued, its order id is
     * stored in prefs as the finished order.
     */
    fun sendTripInfoToServer() {
        try {
            val localTariff = recorder.tariff
            if (localTariff == null) {
                logError("sendTripInfoToServer: tariff is null")
                return
            }
            // If timeStart or timeFinish is null here, the exception is caught below and only
            // logged, and no trip is queued.
            val tripInfo = buildTripInfo(localTariff, timeStart!!, timeFinish!!, prefs.loadTripToken())
            tripUploader.addTrip(tripInfo)
            prefs.setFinishedOrderId(tripInfo.orderId)
        } catch (e: Exception) {
            logger.error(e.toString())
        }
    }

    /**
     * Runs only when the order status is 8 and no trip is running. It loads the saved state into
     * this meter, logs it and fills a missing timeStart with the cached time. It then marks the
     * trip active without calling begin, so there is no start event, sound or counter reset.
     */
    fun restoreTrip() {
        val settings = context as Session
        if (settings.getOrders().getStatus() == 8 && state == TripState.none) {
            logger.debug("getTaxometrSum.")
            taxSumDatabase.loadTaxometrState(this)
            try {
                logger.log(
                    "LOGPREF_LOADTRIP", currentTime,
                    " TimeStart: " + timeStart + ";TimeFinish: " + timeFinish + ";OrderId: " + zone +
                            ";ActiveTariff: " + tarificator + ";MoveSum: " + moveDistance + ";StandSum: " + standSum +
                            ";AllDistSum: " + totalDistance + ";AllTimeTrip: " + totalTime +
                            ";TimeMove: " + moveTime + ";WaitPeriod: " + waitingTime
                )
            } catch (e: Exception) {
                logger.error(e.toString())
            }
            if (timeStart == null) {
                timeStart = currentTime
            }
            lastUpdateTime = currentTime.time
            state = TripState.active
        }
    }


    /**
     * GeoCalc.distance from prevPoint to the current order, times 1000, which checkAddress
     * compares with prefs.getRadius(). The result is 0 when there is no point yet or the order has
     * a 0.0 latitude or longitude. Every read writes a debug line.
     */
    val distToOrder: Double
        get() {
            val order = session.getOrders().getCurrent()
            val prev = prevPoint
            val res = if (prev == null || order.latitude == 0.0 || order.longitude == 0.0
            ) 0.0 else  1000 * GeoCalc.distance(
                prev.latitude, prev.longitude,
                order.latitude, order.longitude
            )
            logger.debug(" gertDistToOrder: res=" + res + ", prefs.limDistEnableTax=" + prefs.getRadius() + ", isEkipInPlace=" + this.ekipInPlace)
            return res

        }

    // Старый GpsStatus -------------------------------------------------
    override fun onGpsStatusChanged(event: Int) {
        // On a satellite status event, goodFixes becomes the number of satellites used in the fix,
        // which can be lower than the total the API 30 callback stores. checkSignal runs after
        // every event.
        when (event) {
            GpsStatus.GPS_EVENT_STARTED -> logger.debug("Started GPS")
            GpsStatus.GPS_EVENT_STOPPED -> logger.debug("Sopped GPS")
            GpsStatus.GPS_EVENT_FIRST_FIX -> logger.debug("FirstFix GPS")
            GpsStatus.GPS_EVENT_SATELLITE_STATUS -> {
                val status = locationManager.getGpsStatus(null)
                var count = 0
                for (sat in status?.satellites ?: emptyList()) {
                    if (sat.usedInFix()) count++
                }
                goodFixes = count
            }
        }
        checkSignal()
    }

    // ----- LocationListener -----------------------------------------
    override fun onLocationChanged(loc: Location) {

        // API 18 and above ask the fix itself. Older versions treat any ALLOW_MOCK_LOCATION value
        // other than "0", including null, as mocked.
        val isMocked = if (Build.VERSION.SDK_INT >= 18) loc.isFromMockProvider
        else Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ALLOW_MOCK_LOCATION
        ) != "0"

        if (isMocked){
             if (ignoreMockGps) return        // выбрасываем фейковую точку

                // A kept mock fix forces goodFixes to 3 before the point is built.
                goodFixes = 3                    // считаем, что 3 «good fix»
        }

        // Held under recorder.lock, as begin is, so the two do not interleave. The cached time is
        // refreshed once and shared by the event, onLocation and the pending point.
        synchronized(recorder.lock) {
            prepareUpdate()
            val now = currentTime.time
            val point = GpsCoord(
                loc.latitude, loc.longitude, loc.speed,
                loc.time, loc.accuracy, goodFixes
            )
            sendTripEvent(OnGpsCoord(now, point))
             onLocation(
                loc.speed, loc.latitude, loc.longitude, loc.time,
                loc.accuracy, now
            )

            // Only fixes that leave isSignalGood true after onLocation are queued for sending. The
            // auto-off detector also gets them, but only while waiting.
            if (isSignalGood) {
                val timeStamp = now
                pendingPoint = ReportEkipCoordGPSPointRecord(
                    timeStamp,
                    loc.time,
                    loc.longitude,
                    loc.latitude,
                    loc.speed,
                    loc.accuracy
                )

                if (isWaiting)
                    autoOff.onLocation(
                        loc.latitude,
                        loc.longitude,
                        timeStamp
                    )
            }
        }
    }

    override fun onProviderDisabled(provider: String) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onStatusChanged(
        provider: String,
        status: Int,
        extras: Bundle
    ) {
    }

    /**
     * The three outcomes of checkWaypoint.
     */
    sealed interface WaypointState {
        /** Нет точки заезда  */
        object NoData : WaypointState

        /** Лимит ожидания не превышен  */
        object ActiveState : WaypointState

        /** С последней точки заезда прошло больше MAX_WAIT_MIN секунд  */
        data class Timed(val minutes: Int) : WaypointState {
            override fun toString(): String {
                return "MsgTimeLimits(minutes=" + minutes + ")"
            }
        }
    }

    /**
     * Compared against seconds in checkWaypoint, so 300 means five minutes.
     */
    private val MAX_WAIT_MIN: Int = 300

}
