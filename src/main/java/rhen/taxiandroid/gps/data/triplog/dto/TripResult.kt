/*
 * Immutable, Serializable value with a trip's totals: distances, periods, cost and a list of
 * CalcTripMInfo. Jackson skips unknown JSON fields when reading it, and summByGpsTariffGrid is
 * zero when omitted.
 */
package rhen.taxiandroid.gps.data.triplog.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import rhen.taxiandroid.gps.data.triplog.CalcTripMInfo
import java.io.Serializable
import java.math.BigDecimal

@JsonIgnoreProperties(ignoreUnknown = true)
data class TripResult(
    val distAllTrip: Double,
    val allDistAllTrip: Double,
    val idlePeriodAllTrip: Long,
    val timeBadSignal: Long,
    val allStandFreeSum: Long,
    val costAllTrip: BigDecimal,
    val timeMovePeriod: Long,
    val tripMList: List<CalcTripMInfo>,
    val summByGpsTariffGrid: BigDecimal = BigDecimal.ZERO,
    val waitPeriodAllTrip: Long
) :
    Serializable
