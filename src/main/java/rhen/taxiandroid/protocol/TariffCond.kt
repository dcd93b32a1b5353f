package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable

/**
 * Условие тарифа: с какого километра (fromkm), минуты поездки (fromtime), в какое время суток и в
 * каком районе действует тарификатор. groupCost joins segments into one group for the minimum
 * cost; filterNum picks the conditions for trips on a route.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class TariffCond(
    val idx: Int,
    val tarificator: Tarificator,
    val routeNum: Int = 0,
    val fromkm: Double = 0.0,
    val fromtime: Double = 0.0,
    val timelimits: TimeLimits? = null,
    val maprayon: MapRayon? = null,
    val groupCost: Int = 0,
    val filterNum: Int = 0
) : Serializable
