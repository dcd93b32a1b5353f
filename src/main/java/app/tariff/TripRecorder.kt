/*
 * Splits a taxi trip into segments, one TripMInfo per stretch billed under one tarificator, and
 * prices the trip from them. calculateActiveTarificator picks the tarificator from the tariff's
 * conditions by distance, elapsed time, clock window, map area and route number.
 * setActiveTarificator then opens a segment through addTripInfo, which closes the previous segment
 * and resets gpsMeter. The meter's running totals go into the last segment through
 * updateLastTripInfo, which reprices it. calcAllCost sums the segments per cost group, adds the
 * start sum and the GPS grid cost, and rounds. A tariff must be set before any selection runs.
 */
package app.tariff

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.ArrayList
import java.util.Date
import java.util.Vector
import rhen.taxiandroid.protocol.TariffCond
import rhen.taxiandroid.protocol.Tarificator
import rhen.taxiandroid.protocol.TripGpsPoint
import rhen.taxiandroid.protocol.TripMInfo
import rhen.taxiandroid.protocol.tariff.TaxometrTariff

/**
 * Логика тарификации поездки.
 */
class TripRecorder(private val gpsMeter: AbstractTripMeter) {

    /**
     * Read-only view of _tariff. setTariff and setTariffNoCalc are its only writers.
     */
    val tariff: TaxometrTariff?
        get() = _tariff

    /**
     * Segments in the order they were opened. Only the last one is updated and repriced.
     * restoreTripList and clearTripListAndReset replace the whole vector rather than editing it.
     */
    var tripList = Vector<TripMInfo>()
        private set // Разрешаем setter только внутри класса

    /**
     * Held by calculateActiveTarificator and setTariff. updateLastTripInfo, restoreTripList,
     * clearTripInfos and calcAllCost run without it.
     */
    val lock = Any()

    /**
     * Number of decimal places kept for a segment's cost in calcTripCost.
     */
    private val scale = 2

    /**
     * Route points priced by the tariff's GPS grid in calcAllCost, which works on a copy and never
     * adds to this list.
     */
    val gpsPoints = ArrayList<TripGpsPoint>()
    /**
     * Tarificator of the last opened segment. It is null before the first selection and after
     * clearTripListAndReset or setTariff clears it. While it is null, the next selection always
     * opens a segment.
     */
    var activeTarificator: Tarificator? = null
        private set

    /**
     * Returns the same vector as tripList, not a copy.
     */
    val trips: Vector<TripMInfo>
        get() = tripList

    /**
     * Never null: falls back to the companion's tarificator with idx -1.
     */
    val tarificatorOrDefault: Tarificator
        get() = activeTarificator ?: defaultTarificator

    /**
     * Returns the last segment and throws when tripList is empty, so callers check the size first.
     */
    protected val activeTripInfo: TripMInfo
        get() = tripList.elementAt(tripList.size - 1)

    /**
     * Sum of allDist over all segments, or 0.0 when there are none.
     */
    val sumAllDist: Double
        get() {
            var tmpDist = 0.0
            // Iterates over a clone; Vector.clone is synchronized, so a concurrent add cannot
            // disturb the loop. The elements themselves are shared.
            val cloneList = tripList.clone() as Vector<TripMInfo>
            for (i in cloneList.indices) {
                tmpDist += cloneList.elementAt(i).allDist
            }
            return tmpDist
        }

    /**
     * Sums component4, the second Double passed to TripMInfo at creation.
     * calculateActiveTarificator compares this sum with a condition's fromkm.
     */
    val sumDistKm: Double
        get() {
            var tmpDistKm = 0.0
            val cloneList = tripList.clone() as Vector<TripMInfo>
            for (i in cloneList.indices) {
                tmpDistKm += cloneList.elementAt(i).component4()
            }
            return tmpDistKm
        }

    /**
     * Sums component10, the Long passed to TripMInfo right after the two start dates.
     */
    val sumTripTime: Long
        get() {
            var tmpSumTripTime: Long = 0
            val cloneList = tripList.clone() as Vector<TripMInfo>
            for (i in cloneList.indices) {
                tmpSumTripTime += cloneList.elementAt(i).component10()
            }
            return tmpSumTripTime
        }

    /**
     * Sums component6, the value calcAllCost reads as a segment's timeTrip.
     * calculateActiveTarificator turns it into minutes for the fromtime check.
     */
    val totalTripTime: Long
        get() {
            var tmpTotalTripTime: Long = 0
            val cloneList = tripList.clone() as Vector<TripMInfo>
            for (i in cloneList.indices) {
                tmpTotalTripTime += cloneList.elementAt(i).component6()
            }
            return tmpTotalTripTime
        }

    //просто общая дистанция
    val distance: Double
        get() {
            var dist = 0.0
            val cloneList = tripList.clone() as Vector<TripMInfo>
            for (i in cloneList.indices) {
                // Adds each segment's dist as last written by updateLastTripInfo.
                dist += cloneList.elementAt(i).dist
            }
            return dist
        }

    /**
     * Sums component3, the first Double passed to TripMInfo at creation.
     */
    val totalWeightedDist: Double
        get() {
            var value = 0.0
            val cloneList = tripList.clone() as java.util.Vector<TripMInfo>
            for (i in 0 until cloneList.size) {
                value += cloneList.elementAt(i).component3()
            }
            return value
        }

    /**
     * Sums component5, the first Long passed to TripMInfo at creation.
     */
    val totalIdleTime: Long
        get() {
            var tmpTotalIdleTime: Long = 0
            val cloneList = tripList.clone() as Vector<TripMInfo>
            for (i in cloneList.indices) {
                tmpTotalIdleTime += cloneList.elementAt(i).component5()
            }
            return tmpTotalIdleTime
        }

    /**
     * Sums component14, the second-to-last constructor argument of TripMInfo.
     */
    val totalStandTime: Long
        get() {
            var tmpTotalStandTime: Long = 0
            val cloneList = tripList.clone() as Vector<TripMInfo>
            for (i in cloneList.indices) {
                tmpTotalStandTime += cloneList.elementAt(i).component14()
            }
            return tmpTotalStandTime
        }

    /**
     * Sums component15, the last constructor argument of TripMInfo.
     */
    val totalWaitTime: Long
        get() {
            var tmpTotalWaitTime: Long = 0
            val cloneList = tripList.clone() as Vector<TripMInfo>
            for (i in cloneList.indices) {
                tmpTotalWaitTime += cloneList.elementAt(i).component15()
            }
            return tmpTotalWaitTime
        }




    /**
     * Prices one segment from its own tarificator's rates and its own totals, so segments under
     * different tarificators are priced independently. The tariff only decides whether anything is
     * charged: with an empty condition list every segment costs 0. Throws when no tariff is set.
     */
    private fun calcTripCost(tripInfo: TripMInfo, posad: Boolean): BigDecimal {
        val tmpTariff = tariff!!
        if (!tmpTariff.tariffcondList.isEmpty()) {
            // Idle and waiting rates are per hour (ms / 3600000) and the moving rate is per minute
            // (ms / 60000). E.g. costidle 120 with 1800000 ms of idle time gives 60.
            var tripCost = tripInfo.tarificator.costidle.toDouble() * (tripInfo.idlePeriodMS.toDouble() / 3600000.0) +
                    tripInfo.tarificator.costkm.toDouble() * tripInfo.distKoef +
                    tripInfo.tarificator.timeMoveCost.toDouble() * (tripInfo.timemove.toDouble() / 60000.0) +
                    tripInfo.tarificator.costWaiting.toDouble() * (tripInfo.waitPeriodMS.toDouble() / 3600000.0)
            // The cost is rounded half-up to 2 decimals before the boarding fee is added.
            var cost = BigDecimal(tripCost).setScale(scale, RoundingMode.HALF_UP)

            if (posad)
                cost = cost.add(tripInfo.tarificator.costposad)

            return cost
        }
        return BigDecimal.ZERO
    }

    /**
     * Private and called only from calculateActiveTarificator, so it always runs under lock.
     */
    private fun setActiveTarificator(item: TariffCond, forcedCalc: Boolean) {
        val curTarificator = item.tarificator
        // A new segment opens only when no tarificator is active, its idx differs, or forcedCalc
        // is set. Otherwise the current segment keeps running.
        if (activeTarificator == null || curTarificator.idx != activeTarificator!!.idx || forcedCalc) {
            if (gpsMeter.isLogging)
                gpsMeter.logInfo("setActiveTarificator=$curTarificator")
            activeTarificator = curTarificator
            // item.idx and item.groupCost become the new segment's condition id and cost group.
            // calcAllCost later groups costs by that cost group.
            addTripInfo(curTarificator, item.idx, item.groupCost)
            gpsMeter.setFixed(true)
        }
    }

    /**
     * Stores the tariff without reselecting the tarificator or touching segments.
     */
    fun setTariffNoCalc(tariff: TaxometrTariff) {
        if (gpsMeter.isLogging)
            gpsMeter.logInfo("setTariffNoCalc $tariff")
        // Does not take lock and leaves activeTarificator as it is, so the old tarificator keeps
        // running until the next selection.
        _tariff = tariff
    }

    // Установка списка поездок
    fun restoreTripList(list: Vector<TripMInfo>) {
        // Keeps the passed vector itself, not a copy.
        this.tripList = list
        // Восстанавливаем активный тарификатор, если в списке есть данные
        if (tripList.size > 0) {
            // Unlike addTripInfo, this neither resets gpsMeter nor sets its movingThreshold.
            activeTarificator = tripList.elementAt(tripList.size - 1).tarificator
        }
    }

    fun clearTripListAndReset() {
        // A fresh vector is used, so clones taken earlier keep the old segments.
        tripList = Vector() // Используем новый вектор
        gpsMeter.logDebug("tripMList.clear")
        tripList.clear()
        // With no active tarificator, the selection below evaluates the conditions even without a
        // good signal and always opens a new segment.
        activeTarificator = null
        // Needs a tariff set: the selection dereferences _tariff with !! whenever no tarificator
        // is active.
        calculateActiveTarificator(false) // Пересчитать сразу после очистки
    }

    /**
     * Opens a segment with zero totals and zero cost, in the meter's current zone and route
     * number. The segment starts and ends at the meter's current time.
     */
    fun addTripInfo(t: Tarificator, condIdx: Int, condGroupCost: Int) {
        val currentTime = gpsMeter.currentTime
        // The previous segment is closed at the same instant the new one starts, so segments
        // neither overlap nor leave gaps.
        fixActiveTripEndTime(currentTime)

        val tmpTripMInfo = TripMInfo(
            gpsMeter.zone,
            BigDecimal.ZERO,
            0.0,
            0.0,
            0L,
            0L,
            t,
            currentTime,
            currentTime,
            0L,
            condIdx,
            condGroupCost,
            gpsMeter.routeNum,
            0L,
            0L
        )

        tripList.add(tmpTripMInfo)

        gpsMeter.reset()
        // activeTarificator must already be set, otherwise !! throws. setActiveTarificator assigns
        // it before calling here.
        gpsMeter.movingThreshold = activeTarificator!!.minSpeed.toDouble()

    }

    /**
     * Runs under lock and always ends in exactly one setActiveTarificator call. assumTrue is
     * passed as the force flag when a condition matched or the current tarificator was kept. The
     * zero-rate fallback is never forced.
     */
    fun calculateActiveTarificator(assumTrue: Boolean) {
        synchronized(lock) {
            if (gpsMeter.isLogging) {
                gpsMeter.logInfo("calculateActiveTarificator")
                gpsMeter.logInfo("calculateActiveTarificator this.activeTarificator =$activeTarificator")
                gpsMeter.logInfo("calculateActiveTarificator gpsMeter.IsPositionValid() =" + gpsMeter.isSignalGood + ", gpsMeter.getLastPoint()=" + gpsMeter.lastPoint)
            }

            // Stays null only when no condition matched; the fallback at the end then applies.
            var selectedTarificator: Tarificator? = null
            var selectedCondition: TariffCond? = null

            // Without a good fix the current tarificator is kept. When no tarificator is active
            // yet, the conditions are still evaluated.
            if ((!gpsMeter.isSignalGood || gpsMeter.lastPoint == null) && activeTarificator != null) {
                gpsMeter.logInfo("calculateActiveTarificator no start ")
                selectedTarificator = activeTarificator
            } else {
                if (gpsMeter.isLogging)
                    gpsMeter.logInfo("calculateActiveTarificator TariffCond =${_tariff!!.tariffcondList}")
                // Conditions are checked in list order and the first match wins. A criterion
                // counts only when it is configured, and then it must be met. A condition with no
                // criteria always matches and ends the search.
                for (i in 0 until _tariff!!.tariffcondList.size) {
                    val item = _tariff!!.tariffcondList[i]

                    if (gpsMeter.isLogging)
                        gpsMeter.logInfo("calculateActiveTarificator i =$i")

                    // --- 1. Проверка по fromkm ---
                    var needFromKm = false
                    var fromKmTrue = false
                    // Distance and time limits can only be met once a tarificator is active. Both
                    // comparisons are strict.
                    if (item.fromkm > 0.0) {
                        needFromKm = true
                        // sumDistKm is recomputed from a fresh clone for every condition that sets
                        // fromkm.
                        if (activeTarificator != null && sumDistKm > item.fromkm) {
                            if (gpsMeter.isLogging)
                                gpsMeter.logInfo("calculateActiveTarificator 1 ")
                            fromKmTrue = true
                        }
                    }

                    // --- 2. Проверка по fromtime ---
                    var needFromTime = false
                    var fromTimeTrue = false
                    if (item.fromtime > 0.0) {
                        needFromTime = true
                        if (activeTarificator != null) {
                            // totalTripTime is in ms; e.g. 600000 ms is 10 minutes, which exceeds
                            // a fromtime of 5.
                            val totalTripTimeMinutes = totalTripTime / (1000.0 * 60.0)
                            if (totalTripTimeMinutes > item.fromtime.toDouble()) {
                                if (gpsMeter.isLogging)
                                    gpsMeter.logInfo("calculateActiveTarificator 2 ")
                                fromTimeTrue = true
                            }
                        }
                    }

                    // --- 3. Проверка по timelimits (временные ограничения) ---
                    var needTimeLimits = false
                    var timeLimitsTrue = false
                    val timeLimits = item.timelimits
                    // A null timelimits, or one with no intervals, sets no time criterion.
                    // Otherwise getIsBetween is asked about the meter's current time.
                    if (timeLimits != null) {
                        val list = timeLimits.timeIntList

                        if (list.size != 0) {
                            needTimeLimits = true
                            if (gpsMeter.isLogging)
                                gpsMeter.logInfo("calculateActiveTarificator item.getTimelimits()= $timeLimits")
                            if (timeLimits.getIsBetween(gpsMeter.currentTime)) {
                                if (gpsMeter.isLogging)
                                    gpsMeter.logInfo("calculateActiveTarificator 5 ")
                                timeLimitsTrue = true
                            }
                        }
                    }

                    // --- 4. Проверка по району ---
                    var needRayon = false
                    var rayonTrue = false
                    var mapRayon = item.maprayon

                    if (mapRayon != null) {
                        val pointList = mapRayon.pointList

                        if (pointList.size != 0) {
                            needRayon = true
                            var _lastPoint = gpsMeter.lastPoint
                            // без текущей точки берём сохранённую, если она не старше 30 секунд
                            if (_lastPoint == null && activeTarificator == null) {
                                // lastFix is used only before any tarificator is active and only
                                // while it is under 30 s old. A null lastFix is aged from 0, so it
                                // is effectively never used.
                                if ((gpsMeter.currentTime.time - (gpsMeter.lastFix?.serverTime ?: 0L)) < 30000L) {
                                    _lastPoint = gpsMeter.lastFix
                                    gpsMeter.logInfo("calculateActiveTarificator  selected lastPointSAVED")
                                }
                            }
                            if (gpsMeter.isLogging)
                                gpsMeter.logInfo("calculateActiveTarificator  _lastPoint=$_lastPoint")
                            // An area criterion also needs a good signal. This branch is reached
                            // with a weak signal only before any tarificator is active, and then
                            // every condition with an area fails.
                            if (gpsMeter.isSignalGood && _lastPoint != null) {
                                if (gpsMeter.isLogging)
                                    gpsMeter.logInfo("calculateActiveTarificator item.MapRayon()= $mapRayon")
                                // getIsInner takes longitude first, then latitude.
                                if (mapRayon.getIsInner(_lastPoint.longitude, _lastPoint.latitude)) {
                                    if (gpsMeter.isLogging)
                                        gpsMeter.logInfo("calculateActiveTarificator 6 ")
                                    rayonTrue = true
                                }
                            }
                        }
                    }


                    // --- 5. Проверка по routeNum (номер маршрута) ---
                    var needRouteNum = false
                    var routeNumTrue = false
                    // A routeNum of 0 or less means the condition has no route criterion.
                    if (item.routeNum > 0) {
                        needRouteNum = true
                        // Met when the current route number reaches or exceeds routeNum.
                        if (gpsMeter.routeNum >= item.routeNum) {
                            if (gpsMeter.isLogging)
                                gpsMeter.logInfo("calculateActiveTarificator 7 ")
                            routeNumTrue = true
                        }
                    }

                    // --- ПРОВЕРКА ВСЕХ УСЛОВИЙ ---
                    // Условие истинно только если каждый используемый признак совпадает со своим флагом.
                    if (fromKmTrue == needFromKm &&
                        fromTimeTrue == needFromTime &&
                        timeLimitsTrue == needTimeLimits &&
                        rayonTrue == needRayon &&
                        routeNumTrue == needRouteNum
                    ) {
                        // For example, a condition with fromkm 5 and a map area matches only when
                        // more than 5 km are covered and the point lies inside the area. A
                        // condition with only routeNum 2 matches from route 2 on.
                        selectedTarificator = item.tarificator
                        if (gpsMeter.isLogging)
                            gpsMeter.logInfo("calculateActiveTarificator choosed $selectedTarificator")
                        selectedCondition = item
                        break
                    }
                }
            }

            // A kept tarificator has no matched condition. The built condition reuses the last
            // segment's idTariffCond and groupcost, or 0 when there are no segments.
            if (selectedTarificator != null) {
                // Создаем TariffCond, если условие не выбрано
                val conditionToUse = selectedCondition ?: run {

                    // Шаг 1: Получаем текущий TripMInfo (если список не пуст).
                    val currentTripInfo: TripMInfo? = if (tripList.size > 0) activeTripInfo else null

                    // Шаг 2: Извлекаем значения (0 по умолчанию, если tripList пуст)
                    val idTariffCond = currentTripInfo?.idTariffCond ?: 0
                    val costGroup = currentTripInfo?.groupcost ?: 0

                    // The built condition carries no criteria. It only passes the tarificator and
                    // the ids on to the new segment, if one opens.
                    TariffCond(
                        idx = idTariffCond,
                        tarificator = selectedTarificator,
                        routeNum = 0,
                        fromkm = 0.0,
                        fromtime = 0.0,
                        timelimits = null,
                        maprayon = null,
                        groupCost = costGroup,
                        filterNum = 0
                    )
                }

                // With assumTrue false, a kept or matched tarificator with the same idx adds no
                // segment. With assumTrue true, every call opens one, even for the same
                // tarificator.
                setActiveTarificator(conditionToUse, assumTrue)
            } else {
                // When nothing matched, a zero-rate tarificator with idx 0 is named after the
                // tariff. It is not forced, so repeated misses stay in one segment.
                val t = Tarificator(
                    0,
                    _tariff!!.name,
                    BigDecimal.ZERO,
                    BigDecimal.ZERO,
                    BigDecimal.ZERO,
                    BigDecimal.ZERO,
                    BigDecimal.ONE,
                    BigDecimal.ZERO,
                    0,
                    "",
                    BigDecimal.ONE,
                    BigDecimal.ZERO,
                    BigDecimal.ZERO,
                    0,
                    BigDecimal.ZERO
                )
                // Если ничего не выбрано, используем дефолтный TariffCond
                val defaultCond = TariffCond(
                    idx = 0,
                    tarificator = t,
                    routeNum = 0,
                    fromkm = 0.0,
                    fromtime = 0.0,
                    timelimits = null,
                    maprayon = null,
                    groupCost = 0,
                    filterNum = 0
                )
                setActiveTarificator(defaultCond, false)
            }
            // Clearing the last point means the next call keeps the current tarificator unless a
            // new point is set first, since one is always active by now.
            gpsMeter.clearLastPoint()

        }
    }

    /**
     * Unlike clearTripListAndReset, this keeps the vector and activeTarificator. A selection with
     * an unchanged tarificator then opens no segment, and updateLastTripInfo throws until one is
     * opened.
     */
    fun clearTripInfos() {
        tripList.clear()
    }


    /**
     * Only the last segment's endTime changes; with no segments nothing happens.
     */
    fun fixActiveTripEndTime(endTime: Date) {
        if (tripList.size > 0) {
            activeTripInfo.endTime = endTime
            if (gpsMeter.isLogging)
                gpsMeter.logInfo("fix activeTripMInfo=$activeTripInfo")
        }
    }


// --- Внутренний контейнер для расчёта (без изменения tripList) ---
    inner class CostItem(
        val routeNum: Int,
        var cost: BigDecimal,
        var minCost: BigDecimal
    )

    /**
     * Created fresh in every calcAllCost call, so groups never carry over between calls. Each
     * group key appears at most once in items.
     */
    inner class CostAccumulator {

        private val items = ArrayList<CostItem>()
        private var baseCost: BigDecimal = BigDecimal.ZERO

        /**
         * Items with the same key merge: costs add up and the larger minimum is kept, so a group's
         * minimum counts once, not once per segment.
         */
        fun addItem(ci: CostItem) {
            // Lookup is by key equality only. Items keep the order in which their keys first
            // appeared.
            val existing = items.firstOrNull { it.routeNum == ci.routeNum }
            if (existing != null) {
                existing.cost = existing.cost.add(ci.cost)
                existing.minCost = existing.minCost.max(ci.minCost)
            } else {
                items.add(ci)
            }
        }

        /**
         * With useMinCost each group counts max(cost, minCost); e.g. cost 80 with minCost 150 adds
         * 150. The base cost is counted once.
         */
        fun total(useMinCost: Boolean): BigDecimal {
            // Starts from the base cost, so an empty accumulator totals just the start sum.
            var sum = baseCost

            for (item in items) {
                sum =
                    if (!useMinCost)
                        sum.add(item.cost)
                    else
                        sum.add(item.cost.max(item.minCost))
            }

            return sum
        }

        // функция базовой стоимости
        fun setBaseCost(value: BigDecimal) {
            // Replaces the base cost rather than adding to it. calcAllCost sets it once per
            // accumulator.
            baseCost = value
        }
    }


    /**
     * Prices the whole trip from a clone of the segments. Each segment adds its cost to the group
     * of its groupCost, plus costChangeRoute on a route change. The cost is first multiplied by
     * its tarificator's estimKoeff when routes are enabled. The segment's mincost becomes that
     * group's floor. The start sum and the GPS grid cost are then added and the sum rounded.
     * Without a tariff, the start sum and the GPS cost are 0.
     */
    fun calcAllCost(assumTrue: Boolean): BigDecimal {

        // Both loops below read this one clone, so they see the same segments.
        val cloneList = tripList.clone() as Vector<TripMInfo>

        gpsMeter.logDebug("calcallcost cloneList=$cloneList")

        val acc = CostAccumulator()

        // BASE COST сразу учитываем
        tariff?.let {
            // startSum enters both totals once, before any segment.
            acc.setBaseCost(it.startSum)
        }

        // Also true with no segments, though the second loop then adds nothing.
        var maxCost = true
        var oldRouteNum = 0

        for (i in cloneList.indices) {

            val tripInfo = cloneList.elementAt(i)

            // component2 is the segment's cost as last written by updateLastTripInfo.
            val cost = tripInfo.component2()

            val timeTrip = tripInfo.component6()
            // This local tariff is the segment's Tarificator and hides the tariff property until
            // the loop ends.
            val tariff = tripInfo.component7()
            val groupCost = tripInfo.component12()
            val routeNum = tripInfo.component13()

            var minCost = tariff.mincost

            // Segments shorter than 10 s (timeTrip in ms) contribute no minimum cost. Any longer
            // segment clears maxCost.
            if (timeTrip < 10_000)
                minCost = BigDecimal.ZERO
            else
                maxCost = false

            var costChangeRoute = BigDecimal.ZERO

            // oldRouteNum starts at 0, so costChangeRoute is charged on every change of route
            // number, including the first segment with a non-zero one.
            if (oldRouteNum != routeNum) {
                // For example, route numbers 0, 0, 1, 1, 2 charge the change fee on the third and
                // fifth segments only.
                costChangeRoute = tariff.costChangeRoute
                oldRouteNum = routeNum
            }

            // For example, cost 100, estimKoeff 1.2 and costChangeRoute 50 on a route change give
            // 170. With routes disabled, the same segment gives 150.
            val totalCost =
                if (gpsMeter.isRouteEnabled) {
                    costChangeRoute.add(cost.multiply(tariff.estimKoeff))
                } else {
                    costChangeRoute.add(cost)
                }

            // Segments are grouped by groupCost. The routeNum field only serves as the grouping
            // key.
            acc.addItem(
                CostItem(
                    routeNum = groupCost,
                    cost = totalCost,
                    minCost = minCost
                )
            )
        }

        // Reached only when every segment was under 10 s. The first segment whose tarificator has
        // a positive mincost adds that minimum once, with zero cost, to its group.
        if (maxCost) {
            // For example, two segments of 5 s each, the first with mincost 0 and the second with
            // mincost 150, raise the second segment's group to at least 150 in the full total.
            for (i in cloneList.indices) {

                if (!maxCost) break

                val tripInfo = cloneList.elementAt(i)
                val tariff = tripInfo.component7()
                val groupCost = tripInfo.component12()

                if (tariff.mincost > BigDecimal.ZERO) {

                    acc.addItem(
                        CostItem(
                            routeNum = groupCost,
                            cost = BigDecimal.ZERO,
                            minCost = tariff.mincost
                        )
                    )

                    maxCost = false
                }
            }
        }

        var fullGpsTotal = acc.total(true)

        var gpsCost = BigDecimal.ZERO

        if (tariff != null) {

            // Копия списка точек, чтобы не менять накопленные точки
            val pointsClone = ArrayList(gpsPoints)

            val lastRoutePoint = gpsMeter.lastRoutePoint

            // Для промежуточного расчёта добавляем текущую точку маршрута
            if (!assumTrue && lastRoutePoint != null) {
                // The GPS grid cost is added to both totals. For an intermediate result the
                // current route point, stamped with currentTime, is appended to the copy only.
                pointsClone.add(
                    TripGpsPoint(
                        lastRoutePoint.latitude,
                        lastRoutePoint.longitude,
                        gpsMeter.currentTime.time
                    )
                )
            }

            // The GPS cost is added unrounded to both totals; with no tariff it stays 0.
            gpsCost = TariffCalculator.calculateTotalCost(tariff!!.gpsTariffGrid, pointsClone)
        }

        val gpsTotal = gpsCost

        fullGpsTotal = fullGpsTotal.add(gpsTotal)

        // Rounding steps never go below 0.01. Without a tariff all three are 0.01.
        val base =
            if (tariff == null) minRound
            else tariff!!.finishRound.max(minRound)

        val baseStep =
            if (tariff == null) minRound
            else tariff!!.baseRound.max(minRound)

        // The taxometer step is the finer of the base and finish steps, and each step is at least
        // 0.01. For example, baseRound 1 and finishRound 10 give stepSum 1 and base 10.
        val stepSum =
            baseStep.min(
                (
                        if (tariff == null) minRound
                        else tariff!!.finishRound.max(minRound)
                        )
            )

        // Divides to scale 0 and multiplies back, which rounds half-up to a multiple of base. With
        // base 10, 124.60 becomes 120 and 125.00 becomes 130.
        val fullCost = fullGpsTotal
            .divide(base, 0, RoundingMode.HALF_UP)
            .multiply(base)

        // With assumTrue the result includes minimum costs and is rounded only to the finish step,
        // and no current point is added to the GPS points.
        if (assumTrue)
            return fullCost

        // Same sum without the per-group minimum costs, plus the GPS cost.
        val taxometrTotal = acc.total(false).add(gpsTotal)

        // For example, with stepSum 1, 124.60 becomes 125 and 124.40 becomes 124.
        var taxRounded =
            taxometrTotal
                .divide(stepSum, 0, RoundingMode.HALF_UP)
                .multiply(stepSum)

        // Если округлённая по итоговому шагу сумма больше полной стоимости, округляем вниз
        if (fullCost < taxRounded.divide(base, 0, RoundingMode.HALF_UP).multiply(base)) {
            // Reached when the step-rounded sum, rounded again to the finish step, would exceed
            // the full cost. E.g. taxometrTotal 124.60 and fullGpsTotal 124.60 give fullCost 120
            // and taxRounded 125, which rounds to 130; flooring gives 124 instead.
            taxRounded = taxometrTotal
                .divide(stepSum, 0, RoundingMode.FLOOR)
                .multiply(stepSum)
        }

        // The result is a multiple of stepSum only. With a finer base step it may lie between
        // finish steps, for example 124 with base 10.
        return taxRounded
    }


    /**
     * Each call replaces the last segment's totals instead of adding to them, then reprices the
     * segment. The arguments are therefore the segment's running totals. For example, calls with
     * tmpDist 1.0 and then 1.5 leave dist at 1.5.
     */
    fun updateLastTripInfo(
        tmpDist: Double, tmpDistKoef: Double, tmpAllDist: Double,
        tmpAllDistKoef: Double,
        tmpIdleTime: Long, timeTrip: Long, freeStand: Long, status: Int, timemove: Long, waitingTime: Long
    ) {
        // Needs at least one segment in tripList.
        val activeTripMInfo = activeTripInfo

        activeTripMInfo.dist = tmpDist
        activeTripMInfo.distKoef = tmpDistKoef
        activeTripMInfo.allDist = tmpAllDist
        activeTripMInfo.allDistKoef = tmpAllDistKoef

        activeTripMInfo.idlePeriodMS = tmpIdleTime
        activeTripMInfo.timeTrip = timeTrip
        activeTripMInfo.freeStand = freeStand
        activeTripMInfo.waitPeriodMS = waitingTime
        activeTripMInfo.timemove = timemove
        // Only the first segment (list size 1) carries costposad.
        activeTripMInfo.cost = calcTripCost(activeTripMInfo, tripList.size == 1)
    }


    /**
     * Written by setTariff under lock and by setTariffNoCalc without it.
     */
    private var _tariff: TaxometrTariff? = null

    /**
     * Holds lock for the whole swap and the reselection. Segments survive a first tariff, a null
     * tariff and a tariff with the same idx. Even then, the reselection adds a segment for the new
     * tarificator.
     */
    fun setTariff(value: TaxometrTariff?) {
        synchronized(lock) {
            if (_tariff != null) {
                if (value != null) {
                    // Switching to a different tariff with no conditions drops all segments. A
                    // failure while reading the list also clears them.
                    if (value.idx != _tariff!!.idx) {
                        try {
                            if (value.tariffcondList.size == 0) {
                                gpsMeter.logInfo("tariff changed to fixed, clearing tripMList if not empty")
                                tripList.clear()
                            }
                        } catch (ee: Exception) {
                            tripList.clear()
                        }
                    }
                }
            }
            if (gpsMeter.isLogging)
                gpsMeter.logInfo("setTariff $value")
            _tariff = value

            // The reset forces a new segment on the recalculation below. A null tariff leaves no
            // active tarificator, so tarificatorOrDefault falls back to the default.
            activeTarificator = null
            if (value != null) {
                // The nested synchronized(lock) works because JVM monitors are reentrant.
                calculateActiveTarificator(false)
            }
        }
    }


    companion object {
        /**
         * Smallest rounding step calcAllCost allows; also used for every step when no tariff is
         * set.
         */
        private val minRound = BigDecimal("0.01")

        /**
         * Its idx -1 never equals the 0 of the zero-rate tarificator built in
         * calculateActiveTarificator.
         */
        private val defaultTarificator = Tarificator(
            -1,
            "НЕ УКАЗАН",
            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
            BigDecimal.ONE, BigDecimal.ZERO, 0, "", BigDecimal.ONE, BigDecimal.ZERO,
            BigDecimal.ZERO, 0, BigDecimal.ZERO
        )
    }


}
