/*
 * Holds a trip's route parts as one serializable object.
 */
package rhen.taxiandroid.protocol

import java.io.Serializable

/**
 * Wraps the route parts of a trip so they are stored as one JSON object, as TripMInfo.TripMInfoList
 * does for segments.
 */
class RoutePartDataList(list: List<RoutePartGpsData>) : Serializable {
    /**
     * toMutableList copies the given list, so later changes made here leave the caller's list
     * alone.
     */
    val list: MutableList<RoutePartGpsData> = list.toMutableList()
}
