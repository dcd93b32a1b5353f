/*
 * One trip sample made of a latitude, a longitude and a time, read from JSON.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
data class TripGpsPoint(
    val lat: Double,
    val lon: Double,
    val time: Long
) : Serializable
