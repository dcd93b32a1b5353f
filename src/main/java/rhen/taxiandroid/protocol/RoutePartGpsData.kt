/*
 * Describes one leg of a route between two GPS points, with a tariff matrix line index, polygon
 * ids at each end and a cost. Each leg moves through a key-value map as a single JSON string under
 * a key ending in "_" plus j, using Jackson with the Kotlin module.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.ObjectMapper

import java.io.Serializable
import java.math.BigDecimal

/**
 * Unknown JSON fields are skipped, so extra properties in stored JSON do not fail parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class RoutePartGpsData
(
    val pointFrom: TripGpsPoint,
    val pointTo: TripGpsPoint,
    val idxTarrifingMatrixLine: Int = -1,
    val idPolygonFrom: Int = -1,
    val idPolygonTo: Int = -1,
    val cost: BigDecimal = BigDecimal.ZERO
) : Serializable {

    companion object {
        private val ROUTE_PART_GPS_DATA = "ROUTE_PART_GPS_DATA"

        fun readUniversalInternal(in_: MapDataWrapper, j: String): RoutePartGpsData? {
            try {
                val objectMapper = ObjectMapper()
                // The Kotlin module lets Jackson build the class through its primary constructor
                // and apply its default values for omitted fields.
                objectMapper.registerModule(com.fasterxml.jackson.module.kotlin.KotlinModule())

                val json = in_.getString(ROUTE_PART_GPS_DATA + "_" + j, "")
                return objectMapper.readValue(json, RoutePartGpsData::class.java)

            } catch (ex: Exception) {
                ex.printStackTrace()
                // Any failure, including the empty string returned for a missing key, gives null
                // instead of an exception.
                return null
            }

        }

        fun writeUniversalInternal(out_: MapDataWrapper, j: String, data: RoutePartGpsData) {
            try {
                val objectMapper = ObjectMapper().registerModule(com.fasterxml.jackson.module.kotlin.KotlinModule())
                out_.putString(ROUTE_PART_GPS_DATA + "_" + j, objectMapper.writeValueAsString(data))
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

}
