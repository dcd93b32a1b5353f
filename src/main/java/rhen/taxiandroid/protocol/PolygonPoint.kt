/*
 * A numbered polygon vertex with a longitude and a latitude, read from JSON.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
data class PolygonPoint(
    val idx: Int,
    val longitude: Double,
    val latitude: Double
) : Serializable
