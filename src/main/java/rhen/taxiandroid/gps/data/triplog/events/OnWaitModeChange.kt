/*
 * Trip log event that records, at ts, whether waiting mode was switched on or off.
 */
package rhen.taxiandroid.gps.data.triplog.events

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class OnWaitModeChange(
    val ts: Long,
    val isWaiting: Boolean
) : TripEvents()
