/*
 * Measures a taxi trip from GPS fixes and a periodic timer, and feeds the totals to a TripRecorder
 * for pricing. onLocation takes each good fix, fills long gaps with interpolated pseudo points,
 * and passes every point to processFix. processFix decides moving versus standing and adds
 * distance, move time, stand time and free stand time. updateTimer adds elapsed, waiting and
 * pending time between fixes, and both paths end in saveRoute, which copies the counters into the
 * recorder's last trip while the state is active. recorder.lock is held across a whole fix or
 * tick, and the inner lock only around counter updates; subclasses supply the clock, stop
 * detection, rounding, logging and display hooks.
 */
package app.tariff

import java.math.BigDecimal
import java.util.Date
import java.util.Vector
import rhen.taxiandroid.protocol.RoutePartGpsData
import rhen.taxiandroid.protocol.Tarificator
import rhen.taxiandroid.protocol.TripGpsPoint
import rhen.taxiandroid.protocol.TripInfo
import rhen.taxiandroid.protocol.tariff.TaxometrTariff
import app.tariff.AbstractTripMeter.State as TripState

abstract class AbstractTripMeter {

    /**
     * Null until a trip starts or is restored.
     */
    var timeStart: Date? = null

    /** Дата окончания. Если равно null, значит поездка еще не завершена.  */
    var timeFinish: Date? = null

    /** Дата начала ожидания, если в данный момент таксометр переведен в режим ожидания.  */
    var waitStart: Long? = null

    /**
     * Changed only through applyWaitingMode, so leaving waiting always arms resumePending and
     * drops prevPoint.
     */
    var waiting: Boolean = false
        private set
    val isWaiting: Boolean
        get() = waiting

    /**
     * Not used in the arithmetic here. buildTripInfo copies it into the TripInfo.
     */
    var zone: Int = 0

    /**
     * Written by setFixed and read through isFixed. startTrip takes its own flag and passes that
     * to begin instead.
     */
    var isFixedPoint: Boolean = false
    val isFixed: Boolean
        get() = isFixedPoint

    fun setFixed(fixed: Boolean) {
        isFixedPoint = fixed
    }

    /**
     * Рекордер. Запрашивает данные по стоимости и другим величинам,
     * записывает точки GPS маршрута и рассчитывает смены тарификаторов.
     */
    val recorder = TripRecorder(this)
    /**
     * Inner lock for motion and the distance and stand counters in processFix. In the shown paths
     * it is taken while recorder.lock is already held, so recorder.lock always comes first.
     */
    protected val lock = Any()

    /** СТАРТ, ПАУЗА, СТОП  */
    var state = TripState.none
    /**
     * Two-state result of the last accepted fix's speed. motionState hides it unless the trip is
     * active.
     */
    private var motion = MotionState.Standing
    /**
     * Set to GoodSignal only by processFix. onLocation, checkSignal and the 15 s gap in
     * updateTimer set it back to BadSignal.
     */
    var signal = GpsSignal.BadSignal
        private set

    /**
     * In km/h. The speed at which a fix counts as moving.
     */
    var movingThreshold = 18.0
    /**
     * Start point of the next distance step. Null means the next fix begins a new segment, and
     * meanwhile updateTimer counts the gap as pending time.
     */
    protected var prevPoint: SavedPointTs? = null
    /**
     * setLastPoint writes lastPoint and lastFix together. clearLastPoint clears only lastPoint, so
     * lastFix keeps the most recent position.
     */
    var lastPoint: SavedPointTs? = null
        private set
    var lastFix: SavedPointTs? = null
        private set
    /**
     * Updated only for good fixes, after processFix. addCurrentRoutePoint stamps it with the
     * current time when a route starts or the trip finishes.
     */
    var lastRoutePoint: SavedPointTs? = null
        private set

    /**
     * Clock value of the previous active updateTimer tick. Each tick adds the difference to
     * totalTime.
     */
    protected var lastUpdateTime: Long = 0
    /**
     * Set when waiting ends. The next processFix call clears it and uses that fix only as the new
     * prevPoint.
     */
    private var resumePending = false
    /**
     * In km/h. Faster steps are billed as standing.
     */
    private var maxSpeed = 200.0

    /**
     * When false, most debug lines are skipped. Unconditional logDebug calls, such as the pseudo
     * point and bad signal lines, still run.
     */
    var logging = true
    val isLogging: Boolean
        get() = logging
    var testMode = false

    /**
     * Unlike startWaiting, this sets neither waitStart nor the callback, so waiting time keeps its
     * old start.
     */
    open fun setWaiting(wait: Boolean) {
        applyWaitingMode(wait)
    }

    open fun startWaiting(wait: Boolean) {
        applyWaitingMode(wait)

        if (wait) {
            // Stamped with currentTime, the same clock updateTimer uses to measure the free
            // waiting period.
            waitStart = currentTime.time
        } else {
            waitStart = null
        }

        // The subclass hook runs after waiting, waitStart and resumePending are already updated.
        onWaitingChanged(wait)
    }

    /**
     * Uses currentTime as the start time. The fixed point flag defaults to false.
     */
    fun startTrip(isFixedPoint: Boolean = false) {
        begin(currentTime, isFixedPoint)
    }

    /**
     * 0.1 km is both the pseudo-point spacing and the per-second jump limit.
     */
    private val minDeltaDistance: Float = 0.1f // minimum distance step, km

    /**
     * Must reach 3 for isGoodFix to pass. updateTimer sets it back to 0 after a 15 s gap.
     */
    var goodFixes = 0

    /**
     * 30 s. Gaps up to this keep the reported speed.
     */
    private val freshFixTime = 30000L

    /**
     * Last accuracy passed to onLocation, stored even for a bad fix. It is zeroed together with
     * goodFixes on a 15 s gap.
     */
    private var accuracy: Float = 0f

    /** Время с момента последней точки. (в милисекундах)  */
    protected var timeSinceFix: Long = 0

    /**
     * Время последнего накопленного простоя, если последняя точка не новая
     * и простой используется для расчета. Если пришла новая точка, будет
     * использоваться standSum. В других случаях 0. (в милисекундах)
     */
    protected var pendingTime: Long = 0

    /** Время простоя (в милисекундах).  */
    var standSum: Long = 0

    /** Общее время работы таксометра (в милисекундах)  */
    var totalTime: Long = 0

    /** Время в режиме Движение (в милисекундах).  */
    var moveTime: Long = 0

    /** Пройденное расстояние в режиме Движение (в км).  */
    var moveDistance = 0.0

    /** Общее пройденное расстояние (в км)  */
    var totalDistance = 0.0

    /** Время простоя в режиме Ожидание (в милисекундах).  */
    var waitingTime: Long = 0


    /** Общее время простоя машины в милисекундах. Считается только при стационарном положении.  */
    private var currentFreeStandTime: Long = 0

    /**
     * Stand time counted toward the free allowance, in ms. processFix sets it to 0 on movement, so
     * the allowance starts again after each move, while freeStandUsed is not reduced.
     */
    var freeStandTime: Long
        get() = currentFreeStandTime
        set(w) {
            if (w != currentFreeStandTime) {
                currentFreeStandTime = w
                // Any change to a nonzero value fires the callback. The reset to 0 on movement
                // does not.
                if (w != 0L) onFreeStandStarted()
            }
            // maxFreeStandTime is in seconds and this value is in milliseconds. The clamp runs
            // after onFreeStandStarted, so the callback can observe an unclamped value.
            if (currentFreeStandTime > tarificator.maxFreeStandTime * 1000) {
                // For example, maxFreeStandTime 300 caps the value at 300000 ms, so setting 420000
                // stores 300000.
                currentFreeStandTime = tarificator.maxFreeStandTime * 1000
            }
        }

    /** Общее использованное время простоя машины в милисекундах. Считается только при стационарном положении.  */
    var freeStandUsed: Long = 0

    /**
     * Each read asks the recorder again, so a change of tarificator shows up at once in the caps,
     * the ratio and the waiting rules.
     */
    val tarificator: Tarificator
        get() = recorder.tarificatorOrDefault


    /** Пройденное расстояние в режиме Движение с учетом коэффициента тарификатора.  */
    val moveDistanceCost: Double
        get() = moveDistance * tarificator.ratio.toDouble()

    /**
     * Время оплачиваемого простоя.
     * Считается как (standSum + pendingTime - freeStandUsed)
     */
    val standTimeBilled: Long
        get() = standSum + pendingTime - freeStandUsed

    /**
     * -1 means no route number assigned yet. startRoute and saveRoute advance it.
     */
    var routeNum = -1

    /**
     * Three-state view used by processFix. An inactive trip yields None, which makes a step add no
     * distance.
     */
    val motionState: MovementState
        get() {
            // Outside an active trip, no motion is reported, whatever the last fix said.
            if (state != TripState.active) return MovementState.None
            return if (motion == MotionState.Moving)
                MovementState.Moving
            else
                MovementState.Standing
        }

    /**
     * Overridable hook whose default just opens a new route.
     */
    protected open fun onRouteStart() {
        startRoute()
    }

    /** Общее пройденное расстояние с учетом коэффициента тарификатора.  */
    val totalCost: Double
        get() = totalDistance * tarificator.ratio.toDouble()

    /** Общее время поездки по данным рекордера.  */
    val recorderTime: Long
        get() = recorder.totalTripTime

    /** Полная стоимость рейса.  */
    val rawCost: BigDecimal
        get() = recorder.calcAllCost(isRounded())
    val cost: BigDecimal
        get() {
            // rawCost already passes the rounding flag to the recorder. roundCost is applied on
            // top of it.
            var result = rawCost
            if (isRounded()) {
                result = roundCost(result)
            }
            return result
        }

    /**
     * База тарифов.
     */
    val tariff: TaxometrTariff?
        get() = recorder.tariff
    var isRouteEnabled = false

    /**
     * Same effect as assigning movingThreshold. The new value applies from the next accepted fix.
     */
    fun changeMovingThreshold(speed: Double) {
        movingThreshold = speed
    }

    protected fun setMovingThresholdInternal(speed: Double) {
        movingThreshold = speed
    }

    /**
     * Goes through the recorder's setTariffNoCalc. applyTariff uses setTariff instead and also
     * accepts null.
     */
    fun setTariffSilently(newTariff: TaxometrTariff) {
        recorder.setTariffNoCalc(newTariff)
    }

    protected fun applyTariff(newTariff: TaxometrTariff?) {
        recorder.setTariff(newTariff)
    }

    /**
     * Copies the meter's counters into the recorder's last trip info and recomputes the active
     * tarificator with false. It does nothing unless the trip is active, which is why finish sets
     * the state to none last.
     */
    private fun saveRoute() {
        if (state != TripState.active) return

        try {
            recorder.updateLastTripInfo(
                moveDistance,
                moveDistanceCost,
                totalDistance,
                totalCost,
                standTimeBilled,
                totalTime,
                freeStandUsed,
                routeNum,
                moveTime,
                waitingTime
            )
            recorder.calculateActiveTarificator(false)
        } catch (e: Exception) {
            // The error is printed and swallowed, so the route numbering below still runs.
            e.printStackTrace()
        }

        // первая поездка получает номер маршрута
        if (routeNum == -1 && !waiting) {
            // The pre-increment plus assignment leaves routeNum one higher, so -1 becomes 0. Every
            // trip already in the recorder then gets route 0.
            routeNum = ++routeNum
            for (m in recorder.trips) {
                m.routenum = routeNum
            }
        }
    }

    /**
     * speed is in km/h and systemTime is the fix's server time in ms. The method updates
     * prevPoint, motion and the counters, then saves the route, unless an early return stops it
     * first.
     */
    private fun processFix(speed: Float, lat: Double, lon: Double, systemTime: Long) {
        // While waiting, fixes are ignored, but onLocation still updates the route point and last
        // point.
        if (waiting) return

        // The first fix after waiting ends only sets the start point, so the waiting gap is never
        // billed as distance or stand time.
        if (resumePending) {
            prevPoint = SavedPointTs(lat, lon, systemTime)
            resumePending = false
            return
        }

        // The signal is set good and the fix gap cleared before the 3 s filter, so even a dropped
        // fix resets timeSinceFix.
        signal = GpsSignal.GoodSignal
        timeSinceFix = 0
        val prevSavedPoint = prevPoint
        val deltaPosTime: Long

        if (prevSavedPoint == null) {
            if (state == TripState.active) {
                // Without a previous point, the gap is settled here. If nothing has moved yet, the
                // whole totalTime is stand time. Otherwise the pendingTime built up by updateTimer
                // is added.
                if (!isStopped()) { // if we don't recognize stop
                    // For example, a trip active for 60000 ms with no movement gets standSum
                    // 60000.
                    if (moveDistance == 0.0)
                        standSum = totalTime // it's not moving yet, just stands
                    else
                        standSum += pendingTime // add calculated pendingTime to standSum
                }
                if (logging) logDebug("set standSum=$standSum")
                if (!isStopped()) {
                    val prevFreestandtime = freeStandTime
                    // With a 300 s cap and totalTime 90000, freeStandTime becomes 90000, and
                    // freeStandUsed grows by 90000 minus the old value.
                    if (freeStandTime < tarificator.maxFreeStandTime * 1000) {
                        // This sets the value to total elapsed time rather than adding to it,
                        // until the cap is reached.
                        freeStandTime = totalTime
                    }
                    freeStandUsed += freeStandTime - prevFreestandtime
                }
            }
            // With deltaPosTime 0, no speed is derived below and the distance is 0. Only motion is
            // decided, from the reported speed.
            pendingTime = 0
            deltaPosTime = 0
        } else {
            pendingTime = 0
            // For example, a fix 5000 ms after the saved point gives deltaPosTime 5000 and goes
            // on, while one 2000 ms after it returns here.
            deltaPosTime = systemTime - prevSavedPoint.serverTime
            if (logging) logDebug("aSystemTime=$systemTime; deltaPosTime=$deltaPosTime; prevLoc=$prevSavedPoint")
            // A fix less than 3 s after the saved point is ignored, and prevPoint is not moved.
            // The next fix is then measured from the older point.
            if (deltaPosTime < 3000) {
                return
            }
        }

        val dist2 = if (prevSavedPoint != null) {
            GeoCalc.distance(
                prevSavedPoint.latitude,
                prevSavedPoint.longitude,
                lat,
                lon
            )
        } else 0.0
        if (logging) logDebug("DeltaDist=$dist2; deltaPosTime=$deltaPosTime")

        // Moved before the jump check, so a rejected jump still becomes the start of the next
        // step.
        prevPoint = SavedPointTs(lat, lon, systemTime)
        // Read before motion is updated. When true, this step adds no stand time, free stand time
        // or distance, only totalDistance.
        val wasStopped = isStopped() && deltaPosTime > 10000

        var fixSpeed = 0f
        // For example, 0.2 km over 36000 ms is 0.01 h, so the derived speed is 20 km/h. It is used
        // only when the gap exceeds 30 s.
        if (deltaPosTime != 0L) {
            val hours = deltaPosTime.toFloat() / (1000 * 60 * 60) // milliseconds to hours

            try {
                fixSpeed = (dist2 / hours).toFloat() // average speed km/h between two points
                if (logging) logDebug("avgSpeed=$fixSpeed")
            } catch (e: Exception) {
                fixSpeed = 0f
            }

        }

        val speedAverage = synchronized(lock) {
            // a fresh fix keeps the reported speed
            if (deltaPosTime <= freshFixTime) {
                fixSpeed = speed
            }
            val average = fixSpeed.toDouble()

            // With the default threshold of 18, a speed of 20 sets Moving and zeroes freeStandTime
            // without firing onFreeStandStarted. A speed of 10 sets Standing.
            if (average >= movingThreshold) {
                motion = MotionState.Moving
                freeStandTime = 0
            } else {
                motion = MotionState.Standing
            }
            average
        }

        // The jump limit is 0.1 km per second of elapsed time. For example, 5000 ms allows 0.5 km,
        // which is about 360 km/h. A larger step is only logged, but prevPoint has already moved
        // to the new position, so that distance is never counted.
        val max_dist = minDeltaDistance * deltaPosTime / 1000

        if (logging) logDebug("max_dist=$max_dist")

        // The first fix of a segment has distance 0 and a limit of 0, so it passes this check.
        if (dist2 <= max_dist) {
            val ms = motionState
            // Outside an active trip, the step is discarded before any distance is added.
            // prevPoint is still updated.
            if (ms == MovementState.None) return

            synchronized(lock) {
                // Grows on every accepted step, even when wasStopped keeps the other counters
                // unchanged.
                totalDistance += dist2

                // Speeds below the threshold or above 200 km/h count as standing, so implausible
                // jumps never add moveTime.
                if (speedAverage < movingThreshold || speedAverage > maxSpeed) {
                    // don't add move time and dist if it's standing or "impossible" speed:
                    if (!wasStopped) {
                        // A speed above 200 km/h also lands in this branch. It adds stand time but
                        // no free stand time, since free stand time needs a speed below the
                        // threshold.
                        standSum += deltaPosTime
                    }
                    val prevFreestandtime = freeStandTime
                    // While free stand time is still growing, the step's distance still goes into
                    // moveDistance.
                    if (speedAverage < movingThreshold) {
                        if (freeStandTime < tarificator.maxFreeStandTime * 1000) {
                            if (!wasStopped) {
                                freeStandTime += deltaPosTime
                            }
                            if (freeStandTime - prevFreestandtime > 0) {
                                if (!wasStopped) {
                                    moveDistance += dist2
                                }
                            }
                        }
                    }
                    // freeStandUsed grows only by what freeStandTime actually gained. After the
                    // setter clamps, the gain shrinks to zero.
                    freeStandUsed += freeStandTime - prevFreestandtime
                    if (logging) logDebug("standSum=$standSum")
                } else {
                    if (logging) logDebug("speed=$fixSpeed, idleOrMovingSpeedThreshold=$movingThreshold, MAX_SPEED=$maxSpeed")
                    if (!wasStopped) {
                        moveDistance += dist2
                        moveTime += deltaPosTime
                    }
                }
            }
            refreshDisplay(false)
        } else {
            logDebug("Резкое изменение позиции (км):$dist2")
            logError("Резкое изменение позиции (км): $dist2")
        }

        // Runs after any step that got this far, including a rejected jump.
        saveRoute()
    }

    /**
     * Open, so a subclass may replace the accuracy and fix-count rule.
     */
    open val isSignalGood: Boolean
        get() = isGoodFix(accuracy, goodFixes)

    /**
     * Сигнал GPS хорош, если точность не хуже 50
     * и получено не меньше 3 хороших фиксов.
     */
    protected fun isGoodFix(accuracy: Float, goodFixes: Int): Boolean {
        // Accuracy is in the same units as the location source. Clearing goodFixes keeps this
        // false until three good fixes are counted again.
        return accuracy <= 50f && goodFixes >= 3
    }

    /**
     * Entry point for a location update. speed is in m/s, accuracy is in the source's units, and
     * aServerTime in ms is the fix time used throughout.
     */
    fun onLocation(
        speed: Float, aLatitude: Double, aLongitude: Double, aSystemTime: Long,
        accuracy: Float, aServerTime: Long
    ) {
        // Holds the recorder lock for the whole fix, including pseudo points. processFix takes the
        // inner lock only around motion and distance updates.
        synchronized(recorder.lock) {
            this.accuracy = accuracy
            if (isGoodFix(accuracy, goodFixes)) {
                val prevPointCopy = prevPoint
                // Pseudo points need a previous point and no stop. After waiting ends prevPoint is
                // null, so the first fix never gets any.
                if (!isStopped() && prevPointCopy != null) {
                    // Measured in server time, the same clock processFix uses for deltaPosTime.
                    val time = aServerTime - prevPointCopy.serverTime
                    val dist =
                        GeoCalc.distance(
                            prevPointCopy.latitude,
                            prevPointCopy.longitude,
                            aLatitude,
                            aLongitude
                        )

                    if (logging) logDebug("DELTA distance for pseudo=$dist, time=$time")

                    if (dist >= minDeltaDistance) {
                        // One pseudo point per 0.1 km beyond the first, truncated. For example,
                        // 0.55 km gives 5.5 - 1 = 4 points, each spaced time / 5 and a fifth of
                        // the way apart, so the last pseudo point sits before the new fix.
                        val pointsCount = (dist / minDeltaDistance - 1).toInt()
                        if (pointsCount > 0) {
                            var fixSpeed = 0f
                            if (time != 0L) {
                                val hours = time.toFloat() / (1000 * 60 * 60) // milliseconds to hours

                                try {
                                    fixSpeed = (dist / hours).toFloat() // average speed km/h between two points
                                    if (logging) logDebug("avgSpeed for pseudo=$fixSpeed")
                                } catch (e: Exception) {
                                    fixSpeed = 0f
                                }

                            }

                            // At 200 km/h or more no pseudo points are made, but the real fix
                            // still goes through processFix.
                            if (fixSpeed < maxSpeed) {
                                // микросдвиг для "промежуточных" псевдоточек
                                val tick = time / (pointsCount + 1)

                                // For example, 4 points over 25000 ms give a tick of 5000 ms, so
                                // they land at 5000, 10000, 15000 and 20000 ms after the saved
                                // point.
                                var index = 1
                                while (index <= pointsCount) {
                                    // Interpolated from the point saved before the loop, not from
                                    // the pseudo points that processFix moves prevPoint to.
                                    val lat =
                                        prevPointCopy.latitude + (aLatitude - prevPointCopy.latitude) * (index.toDouble() / (pointsCount + 1))
                                    val lon =
                                        prevPointCopy.longitude + (aLongitude - prevPointCopy.longitude) * (index.toDouble() / (pointsCount + 1))
                                    val sTime = prevPointCopy.serverTime + index * tick
                                    logDebug("PSEUDO POINT=$lat, $lon, $sTime")

                                    // Pseudo points go through the same filter, so any tick under
                                    // 3000 ms is dropped by processFix. Their speed is already in
                                    // km/h.
                                    processFix(fixSpeed, lat, lon, sTime)
                                    // Each pseudo point also becomes the last point, though not
                                    // the route point. The real fix is then measured from the last
                                    // pseudo point that processFix kept.
                                    setLastPoint(sTime, lat, lon)
                                    index++
                                }
                            }
                        }
                    }
                }
                // Location speed is in m/s. Multiplying by 3.6 gives km/h, the unit of
                // movingThreshold and maxSpeed.
                processFix(speed * 3.6f, aLatitude, aLongitude, aServerTime)
                // The route point is set only for good fixes and after processFix, so a route
                // started later begins here.
                setLastRoutePoint(aLatitude, aLongitude, aServerTime)
                val savedPoints = recorder.gpsPoints
                // The trip's GPS track is seeded with the first good fix only.
                if (savedPoints.isEmpty()) {
                    savedPoints.add(TripGpsPoint(aLatitude, aLongitude, aServerTime))
                }
            } else {
                // A bad fix changes no counters, only the signal and, below, the last point.
                signal = GpsSignal.BadSignal
                logDebug("BAD SIGNAL")
            }

            // Updated even on a bad signal, unlike the route point.
            setLastPoint(aServerTime, aLatitude, aLongitude)
        }
    }

    /**
     * Сброс таксометра.
     */
    fun reset() {
        // Clears the distance and time counters. routeNum, state, the recorder's trips and the
        // route points are left as they are, and zeroing freeStandTime does not fire
        // onFreeStandStarted.
        standSum = 0
        timeSinceFix = 0
        pendingTime = 0
        freeStandTime = 0
        freeStandUsed = 0
        totalDistance = 0.0
        moveDistance = 0.0
        totalTime = 0
        moveTime = 0
        waitingTime = 0
        // Waiting is cleared only when waiting is free and the trip count is not exactly 1.
        if (tarificator.costWaiting.compareTo(BigDecimal.ZERO) == 0 && recorder.trips.size != 1) {
            startWaiting(false)
        }
        // Dropping prevPoint makes the next fix start a new segment instead of billing the move
        // since the last one.
        prevPoint = null
    }

    /**
     * Only the change from waiting to not waiting resets the start point. Entering waiting keeps
     * prevPoint, which is then dropped when waiting ends.
     */
    protected fun applyWaitingMode(waiting: Boolean) {
        if (this.waiting && !waiting) {
            // Distance is not counted during waiting, so the last position is dropped.
            prevPoint = null
            // The next incoming location only sets the starting point.
            resumePending = true
        }
        this.waiting = waiting
    }

    /**
     * Adds nothing until a good fix has set lastRoutePoint.
     */
    protected fun addCurrentRoutePoint() {
        val rp = lastRoutePoint
        if (rp != null) {
            recorder.gpsPoints.add(
                TripGpsPoint(
                    rp.latitude,
                    rp.longitude,
                    currentTime.time
                )
            )
        }
    }

    /**
     * Runs under recorder.lock. The first call moves routeNum from -1 to 0.
     */
    fun startRoute() {
        synchronized(recorder.lock) {
            ++routeNum
            // Активируем нужный тарификатор и запускаем расчет.
            addCurrentRoutePoint() // начальная точка привязана к маршруту
            recorder.calculateActiveTarificator(true)

            if (logging) logInfo("currentRouteNum = $routeNum")
        }
    }

    /**
     * Only downgrades the signal. It turns good again only through processFix.
     */
    protected fun checkSignal() {
        if (!isSignalGood) {
            signal = GpsSignal.BadSignal
        }
    }

    /**
     * Periodic tick. prepareUpdate, onUpdated and saveRoute run in every state, while the
     * counters, beforeUpdate, afterUpdate and refreshDisplay run only while active.
     */
    protected fun updateTimer() {
        synchronized(recorder.lock) {
            prepareUpdate()
            if (state == TripState.active) {
                beforeUpdate()
                val newTS = currentTime.time
                // For example, ticks at 1000 and 2000 ms give a delta of 1000, which is added to
                // totalTime whether waiting or not.
                val delta = newTS - lastUpdateTime
                logDebug("set newTS=$newTS; oldTS=$lastUpdateTime;locDateOld=" + (if (prevPoint != null) prevPoint!!.serverTime else null))
                lastUpdateTime = newTS
                totalTime += delta

                if (waiting) {
                    // While waitStart is null, as it stays after setWaiting with no earlier start,
                    // no waiting time accrues.
                    if (waitStart != null) {
                        val waitTime = newTS - waitStart!!
                        // timeFreeWaiting is in seconds, counted from waitStart. Only ticks after
                        // that free period add to waitingTime.
                        if (waitTime > tarificator.timeFreeWaiting * 1000) {
                            waitingTime += delta
                        }
                    }
                } else {
                    val localPrevPoint = prevPoint

                    if (localPrevPoint != null) {
                        // For example, a last fix 20000 ms ago sets timeSinceFix to 20000, which
                        // is past the 15000 limit.
                        timeSinceFix = newTS - localPrevPoint.serverTime
                        // After 15 s without a fix, the signal goes bad and the fix counters are
                        // cleared. pendingTime is overwritten with the whole gap, not added to.
                        // The next fix zeroes it and counts the gap through deltaPosTime.
                        if (timeSinceFix >= 15000) {
                            if (signal == GpsSignal.GoodSignal) {
                                goodFixes = 0
                                accuracy = 0f
                                signal = GpsSignal.BadSignal
                            }
                            if (!isStopped()) { // if we recognize stop we don't need pending time calc
                                pendingTime = timeSinceFix // add time passed between fixes to pending time
                            }
                        }
                    } else if (!isStopped()) { // if we don't recognize stop
                        // With no saved point, the gap grows tick by tick and pendingTime mirrors
                        // it, until the next fix folds it into standSum.
                        timeSinceFix += delta
                        pendingTime = timeSinceFix // add time passed between fixes to pending time
                        val moving = motion == MotionState.Moving
                        if (!moving) { // not moving probably
                            val prevFreestandtime = freeStandTime
                            if (freeStandTime < tarificator.maxFreeStandTime * 1000) {
                                // Free stand time follows total elapsed time up to the cap, as in
                                // the first-fix branch of processFix.
                                freeStandTime = totalTime
                            }
                            freeStandUsed += freeStandTime - prevFreestandtime
                        }
                    }
                }

                afterUpdate()

                refreshDisplay(false)
            }

            onUpdated()

            saveRoute()
        }
    }

    /**
     * Сброс последней полученной точки.
     */
    fun clearLastPoint() {
        lastPoint = null
    }

    /**
     * Prices the trip through the recorder with rounding on and splits the cost into the start sum
     * and the tariff part. Zone parts come from the recorder's GPS track.
     */
    fun buildTripInfo(
        tariff: TaxometrTariff,
        timeStart: Date,
        timeFinish: Date,
        uuid: String
    ): TripInfo {
        val freedayAmount = tariff.startSum
        val costDecimal = recorder.calcAllCost(true)
        // startSum is capped by the cost. For example, with startSum 100: a cost of 70 splits into
        // 70 and 0, and a cost of 250 into 100 and 150.
        val finalstartSum = freedayAmount.min(costDecimal)
        var finaltariffSum = costDecimal.subtract(finalstartSum)
        if (finaltariffSum < BigDecimal.ZERO) {
            finaltariffSum = BigDecimal.ZERO
        }

        var parts: List<RoutePartGpsData> = mutableListOf()
        var gpsTarificatorSum = BigDecimal.ZERO

        // Zone pricing applies only when both polygons and a matrix exist. Otherwise parts stay
        // empty and the GPS sum is zero.
        if (tariff.gpsTariffGrid.polygonList.isNotEmpty() &&
            tariff.gpsTariffGrid.tariffingMatrix.isNotEmpty()
        ) {
            // Each part's cost is summed into gpsTarificatorSum, which is reported separately and
            // not added to costDecimal.
            parts = TariffCalculator.buildRouteParts(tariff.gpsTariffGrid, recorder.gpsPoints)
            for (routePartGpsData in parts) {
                gpsTarificatorSum = gpsTarificatorSum.add(routePartGpsData.cost)
            }
        }

        // The arguments are positional, so their order must match the TripInfo constructor.
        return TripInfo(
            costDecimal,
            recorder.totalWeightedDist,
            recorder.sumDistKm,
            recorder.totalIdleTime,
            recorder.totalTripTime,
            timeStart,
            timeFinish,
            zone,
            recorder.sumTripTime,
            Vector(recorder.trips),
            finalstartSum,
            finaltariffSum,
            tariff.name,
            tariff.idx,
            recorder.totalStandTime,
            recorder.totalWaitTime,
            gpsTarificatorSum,
            uuid,
            parts
        )
    }

    fun finishTrip() {
        finish(currentTime)
    }

    /**
     * A trip with no current start point and under 0.1 km of move distance is billed as standing
     * for its whole totalTime.
     */
    open fun finish(dateFinish: Date) {
        // If the distance traveled is zero, than we consider that standstill:
        if (prevPoint == null && moveDistance < 0.1f) {
            pendingTime = 0
            timeSinceFix = 0
            standSum = totalTime
            val prevFreestandtime = freeStandTime
            // Free stand time follows totalTime up to the cap, unless the subclass reports a stop.
            if (!isStopped()) {
                if (freeStandTime < tarificator.maxFreeStandTime * 1000)
                    freeStandTime = totalTime
                freeStandUsed += freeStandTime - prevFreestandtime
            }
        }

        // The closing route point uses the current time, not the time of the last fix.
        addCurrentRoutePoint()

        timeFinish = dateFinish

        // The recorder's active trip gets the same end time as timeFinish.
        recorder.fixActiveTripEndTime(dateFinish)

        // Set last, so a later saveRoute call no longer records anything for this trip.
        state = TripState.none
    }

    /**
     * Takes the time first, unlike setLastRoutePoint, which takes it last.
     */
    fun setLastPoint(lastUpdateTime: Long, latitude: Double, longitude: Double) {
        lastFix = SavedPointTs(latitude, longitude, lastUpdateTime)
        lastPoint = lastFix
        logDebug("set lastpoint")
    }

    fun setLastRoutePoint(latitude: Double, longitude: Double, lastUpdateTime: Long) {
        lastRoutePoint = SavedPointTs(latitude, longitude, lastUpdateTime)
        logDebug("set lastRoutePoint")
    }

    /**
     * Clock for the timer, the waiting start, the trip start and route point stamps. GPS steps use
     * the fixes' server times instead.
     */
    abstract val currentTime: Date

    /**
     * Called from the freeStandTime setter when the value changes to a nonzero value.
     */
    protected abstract fun onFreeStandStarted()

    /**
     * A true result stops pending time and pseudo points. With a gap over 10 s, it also stops most
     * of a step's counters.
     */
    abstract fun isStopped(): Boolean

    /**
     * Runs at the end of every updateTimer tick, before saveRoute, whether or not the trip is
     * active.
     */
    protected abstract fun onUpdated()

    /**
     * Runs after the counters on an active tick, before refreshDisplay.
     */
    protected abstract fun afterUpdate()

    /**
     * Runs first on every tick, before the state is checked.
     */
    protected abstract fun prepareUpdate()

    /**
     * Applied on top of rawCost by cost when isRounded is true.
     */
    protected abstract fun roundCost(r: BigDecimal): BigDecimal

    /**
     * Runs on an active tick before currentTime is read.
     */
    protected abstract fun beforeUpdate()

    /**
     * Also passed to calcAllCost by rawCost.
     */
    protected abstract fun isRounded(): Boolean

    /**
     * Called with false after each accepted step in processFix and on each active tick.
     */
    protected abstract fun refreshDisplay(fromTimer: Boolean)

    abstract fun logDebug(content: String)

    abstract fun logInfo(content: String)

    /**
     * Used for rejected jumps in processFix.
     */
    protected abstract fun logError(content: String)

    /**
     * Called by startTrip with currentTime.
     */
    abstract fun begin(startTime: Date, fixedPoint: Boolean)

    /**
     * Called by startWaiting only, not by setWaiting.
     */
    protected abstract fun onWaitingChanged(waiting: Boolean)

    /**
     * The meter's own two-state result. MovementState adds None for an inactive trip.
     */
    enum class MotionState {
        Moving,
        Standing
    }

    enum class GpsSignal {
        BadSignal,
        GoodSignal
    }

    enum class MovementState {
        Moving,
        Standing,
        None
    }

    /**
     * Only active lets the counters grow and saveRoute record.
     */
    enum class State {
        active,
        pause,
        none
    }

    /**
     * serverTime is in ms and is the time each step and gap is measured from.
     */
    data class SavedPointTs(
        val latitude: Double,
        val longitude: Double,
        val serverTime: Long
    )
}
