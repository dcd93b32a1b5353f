/*
 * Trip log event that marks the point at ts where the trip resumes.
 */
package rhen.taxiandroid.gps.data.triplog.events

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class OnResume(
    val ts: Long
) : TripEvents()
