package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable
import java.math.BigDecimal

/**
 * Строка матрицы: цена проезда из полигона idPolygonFrom в idPolygonTo. costAdd is added along the
 * trip, costOfArrival is the price of arriving; of several matching lines the one with the highest
 * priority is used.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class TariffingMatrixLine(
    val idx: Int,
    val idPolygonFrom: Int,
    val idPolygonTo: Int,
    val priority: Int = 0,
    val costAdd: BigDecimal = BigDecimal.ZERO,
    val costOfArrival: BigDecimal = BigDecimal.ZERO
) : Serializable
