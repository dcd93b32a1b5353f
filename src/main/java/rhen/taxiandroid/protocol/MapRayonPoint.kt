/*
 * One longitude and latitude pair, read from JSON with unknown properties skipped.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
data class MapRayonPoint(
    val longitude: Double,
    val latitude: Double
) : Serializable
