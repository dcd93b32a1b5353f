/*
 * Holds the zone grid as two lists that Jackson fills from JSON, skipping unknown properties.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable

/**
 * Сетка зон: полигоны и матрица цен проезда между ними.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class GpsTariffGrid(
    val polygonList: List<Polygon> = ArrayList(),
    val tariffingMatrix: List<TariffingMatrixLine> = ArrayList()
) : Serializable

/**
 * Gives a grid whose two lists are new and empty on every call.
 */
fun getNullGpsTariffGrid(): GpsTariffGrid = GpsTariffGrid(ArrayList(), ArrayList())
