/*
 * Trip event holding only a timestamp; unknown JSON fields are ignored.
 */
package rhen.taxiandroid.gps.data.triplog.events

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class OnAddGpsPoint(
    val ts: Long
) : TripEvents()
