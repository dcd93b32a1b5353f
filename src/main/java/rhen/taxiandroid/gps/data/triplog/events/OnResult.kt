/*
 * Trip log event that carries the trip's TripResult, logged at ts.
 */
package rhen.taxiandroid.gps.data.triplog.events

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import rhen.taxiandroid.gps.data.triplog.dto.TripResult

@JsonIgnoreProperties(ignoreUnknown = true)
class OnResult(
    val ts: Long,
    val result: TripResult
) : TripEvents()
