/*
 * Trip log event that marks the point at ts where the trip is paused.
 */
package rhen.taxiandroid.gps.data.triplog.events

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class OnPause(
    val ts: Long
) : TripEvents()
