/*
 * Supplies TestMeter, a version of AbstractTripMeter whose clock is the now field, along with
 * builders for Tarificator and TaxometrTariff that set only the rates a test names. Construction
 * applies the tariff and starts a trip at time 0. tick advances now and runs the meter's timer
 * update. The display and logging hooks do nothing.
 */
package app.tariff

import java.math.BigDecimal
import java.util.Date
import rhen.taxiandroid.protocol.TariffCond
import rhen.taxiandroid.protocol.Tarificator
import rhen.taxiandroid.protocol.tariff.TaxometrTariff

/** The meter engine without Android: time is set by the test. */
class TestMeter(tariff: TaxometrTariff) : AbstractTripMeter() {
    /**
     * In milliseconds; starts at 0, and only tick or a direct assignment moves it.
     */
    var now = 0L
    override val currentTime: Date get() = Date(now)

    init {
        applyTariff(tariff)
        startTrip()
    }

    /**
     * Sets lastUpdateTime to now, so the first timer update measures from the trip start.
     */
    override fun begin(startTime: Date, fixedPoint: Boolean) {
        lastUpdateTime = now
        state = State.active
        recorder.clearTripListAndReset()
        timeStart = startTime
    }

    /**
     * Tests drive billing through this call; tick(60_000) advances the clock by one minute and
     * updates the meter.
     */
    fun tick(ms: Long) {
        now += ms
        updateTimer()
    }

    override fun onFreeStandStarted() {}
    override fun isStopped() = false
    override fun onUpdated() {}
    override fun afterUpdate() {}
    override fun prepareUpdate() {}
    override fun roundCost(r: BigDecimal) = r
    override fun beforeUpdate() {}
    override fun isRounded() = true
    override fun refreshDisplay(fromTimer: Boolean) {}
    override fun logDebug(content: String) {}
    override fun logInfo(content: String) {}
    override fun logError(content: String) {}
    override fun onWaitingChanged(waiting: Boolean) {}
}

/**
 * Rates not given are zero, and the remaining Tarificator arguments are fixed.
 */
fun tarificator(
    idx: Int, costidle: Int = 0, costkm: Int = 0, costposad: Int = 0, mincost: Int = 0,
    timeMoveCost: Int = 0, costChangeRoute: Int = 0
) = Tarificator(
    idx, "T$idx", BigDecimal(costidle), BigDecimal(costkm), BigDecimal(costposad), BigDecimal(mincost),
    BigDecimal.ONE, BigDecimal.ZERO, 0, "", BigDecimal.ONE, BigDecimal(timeMoveCost),
    BigDecimal(costChangeRoute), 0, BigDecimal(18)
)

/**
 * Conditions keep the given order. Start sum and rounding steps are decimal strings, for example
 * finishRound = "10".
 */
fun tariff(vararg conds: TariffCond, startSum: String = "0", baseRound: String = "0.01", finishRound: String = "0.01") =
    TaxometrTariff(
        1, "Город", conds.toList(), baseRound = BigDecimal(baseRound), finishRound = BigDecimal(finishRound),
        startSum = BigDecimal(startSum), notCalcWithOutGps = false
    )
