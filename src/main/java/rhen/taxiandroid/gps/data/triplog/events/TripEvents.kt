package rhen.taxiandroid.gps.data.triplog.events

/**
 * An event of a trip, written as JSON to the trip log.
 */
abstract class TripEvents
