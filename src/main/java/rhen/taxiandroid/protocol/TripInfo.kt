/*
 * Holds the figures of one trip in read-only properties: cost, distances, durations, start and end
 * times, tariff and per-part lists.
 */
package rhen.taxiandroid.protocol

import java.math.BigDecimal
import java.util.Date
import java.util.Vector

/**
 * As a data class, its equals, hashCode and copy cover every field, including the contents of both
 * lists.
 */
data class TripInfo(
    val cost: BigDecimal,
    val distance: Double,
    val allDistance: Double,
    val idlePeriod: Long, // Длительность ожидания
    val timeTrip: Long, // Время поездки
    val startTime: Date,
    val endTime: Date,
    val orderId: Int,
    val freeStand: Long,
    val tripMList: Vector<TripMInfo>,
    val cost_fix: BigDecimal,
    val cost_tax: BigDecimal,
    val tariffName: String,
    val tariffIdx: Int,
    val timeMove: Long,
    val waitPeriod: Long,
    val summgpstariffgrid: BigDecimal,
    val uuid: String,
    val routePartDataList: List<RoutePartGpsData>
)
