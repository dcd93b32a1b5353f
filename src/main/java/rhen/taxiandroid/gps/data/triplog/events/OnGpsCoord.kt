/*
 * Trip log event that records one GPS fix, with ts as the time the event was logged.
 */
package rhen.taxiandroid.gps.data.triplog.events

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import rhen.taxiandroid.gps.data.triplog.dto.GpsCoord

@JsonIgnoreProperties(ignoreUnknown = true)
class OnGpsCoord(
    val ts: Long,
    val coord: GpsCoord
) : TripEvents()
