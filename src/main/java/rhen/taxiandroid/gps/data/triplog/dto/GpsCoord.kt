/*
 * One GPS fix in the trip log, with the time and accuracy reported for it and the count of good
 * fixes.
 */
package rhen.taxiandroid.gps.data.triplog.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
data class GpsCoord(
    val latitude: Double,
    val longitude: Double,
    val speed: Float,
    val time: Long,
    val accuracy: Float,
    val goodFixes: Int
) : Serializable
