package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable
import java.math.BigDecimal

/**
 * Тарификатор: цены одного участка поездки. costidle and costWaiting are per hour, timeMoveCost
 * per minute, costkm per km; maxFreeStandTime and timeFreeWaiting are in seconds, minSpeed in
 * km/h. ratio multiplies the distance and estimKoeff the cost of a trip on a route.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Tarificator(
    val idx: Int,
    val name: String,
    val costidle: BigDecimal,
    val costkm: BigDecimal,
    val costposad: BigDecimal,
    val mincost: BigDecimal,
    val ratio: BigDecimal = BigDecimal.ONE,
    val costWaiting: BigDecimal,
    val maxFreeStandTime: Long,
    val taxCaption: String = "",
    val estimKoeff: BigDecimal = BigDecimal.ONE,
    val timeMoveCost: BigDecimal,
    val costChangeRoute: BigDecimal,
    val timeFreeWaiting: Long,
    val minSpeed: BigDecimal
) : Serializable
