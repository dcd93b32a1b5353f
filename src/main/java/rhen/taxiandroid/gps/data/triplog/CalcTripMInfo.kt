package rhen.taxiandroid.gps.data.triplog

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable
import java.math.BigDecimal
import java.util.Date

/**
 * A trip segment as written to the trip log: TripMInfo with the tarificator replaced by its idx.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class CalcTripMInfo(
    val orderId: Int,
    val cost: BigDecimal,
    val dist: Double,
    val distKoef: Double,
    val allDist: Double,
    val allDistKoef: Double,
    val idlePeriodMS: Long,
    val timeTrip: Long,
    val tarificatorIdx: Int,
    val startTime: Date,
    val endTime: Date,
    val freeStand: Long,
    val idTariffCond: Int,
    val groupcost: Int,
    val routenum: Int,
    val timemove: Long,
    val waitPeriodMS: Long
) : Serializable
