/*
 * Carries the report of a finished trip (totals, tariff, start and end times, per-trip info
 * records and route-part GPS records) and turns it into a flat key/value map and back.
 * writeUniversalInternal puts each scalar under a fixed key. For each of the two lists it writes a
 * count key and then each element under a numeric prefix. of() reads the same keys back from the
 * stream, with defaults for any that are missing, and rebuilds both lists by looping up to the
 * stored counts. The writer and the reader must use the same key constants and prefix scheme.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException
import java.util.Date
import java.util.Vector

data class PacketTripFinishedInfoRequest(
    val orderId: Int,
    val cost: String,
    val distance: String,
    val allDistance: String,
    val idlePeriod: String,
    val timeTrip: String,
    val tariffId: Int,
    val tariffName: String,
    val startTime: Date,
    val endTime: Date,
    val freeStand: String,
    val tripMInfo: Vector<TripMInfo>,
    val costFix: String,
    val costTax: String,
    val timeMove: String,
    val waitPeriod: String,
    val summgpstariffgrid: String,
    val uuid: String,
    val routePartGpsDataList: List<RoutePartGpsData>
) : AbstractPacketUniversal() {
    /**
     * Each list's count is written next to its records, so a reader knows how many prefixed
     * records to look for.
     */
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putString(FIELD_COST, cost)
        out_.putString(FIELD_DIST, distance)
        out_.putString(FIELD_ALL_DIST, allDistance)
        out_.putString(FIELD_IDLE, idlePeriod)
        out_.putString(FIELD_TIME_TRIP, timeTrip)
        out_.putInt(FIELD_TARIFF_ID, tariffId)
        out_.putString(FIELD_TARIFF_NAME, tariffName)
        out_.putInt(FIELD_ORDER_ID, orderId)
        out_.putDateTime(FIELD_START, startTime)
        out_.putDateTime(FIELD_END, endTime)
        out_.putString(FIELD_FREESTAND, freeStand)
        out_.putInt(TRIPMINFO_CNT, tripMInfo.size)
        // Prefixes are 1-based while the vector index is 0-based: with 2 records, prefixes "1" and
        // "2" map to elements 0 and 1; an empty vector gives the empty range 1..0 and writes only
        // a count of 0.
        for(i in 1..tripMInfo.size){
            val prefix = i.toString()
            TripMInfo.writeUniversalInternal(out_, prefix, tripMInfo.elementAt(i-1))
        }
        out_.putString(FIELD_COSTFIX, costFix)
        out_.putString(FIELD_COSTTAX, costTax)
        out_.putString(FIELD_TIMEMOVE, timeMove)
        out_.putString(FIELD_WAITPERIOD, waitPeriod)
        out_.putString(FIELD_SUMMGPSTARIFFGRID, summgpstariffgrid)
        out_.putString(FIELD_UUID, uuid)
        out_.putInt(ROUTE_PART_DATA_CNT, routePartGpsDataList.size)
        for(i in 1..routePartGpsDataList.size){
            val prefix = i.toString()
            RoutePartGpsData.writeUniversalInternal(out_, prefix, routePartGpsDataList[i-1])
        }
    }

    companion object {
        private const val FIELD_COST = "cost"
        private const val FIELD_DIST = "dist"
        private const val FIELD_ALL_DIST = "allDist"
        private const val FIELD_IDLE = "idle"
        private const val FIELD_TIME_TRIP = "timeTrip"
        private const val FIELD_TARIFF_ID = "tariffid"
        private const val FIELD_TARIFF_NAME = "tariffname"
        private const val FIELD_ORDER_ID = "orderid"
        private const val FIELD_START = "start"
        private const val FIELD_END = "end"
        private const val FIELD_FREESTAND = "freestand"
        private const val TRIPMINFO_CNT = "TRIPMINFO_CNT"
        private const val FIELD_COSTFIX = "costfix"
        private const val FIELD_COSTTAX = "costtax"
        private const val FIELD_TIMEMOVE = "timemove"
        private const val FIELD_WAITPERIOD = "waitPeriod"
        private const val FIELD_SUMMGPSTARIFFGRID = "summgpstariffgrid"

        private const val FIELD_UUID = "uuid"
        private const val ROUTE_PART_DATA_CNT = "ROUTE_PART_DATA_CNT"

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketTripFinishedInfoRequest {
            val packet = getMapDataWrapper(in_)

            // Missing keys get defaults: "0" for the amount, distance and time strings, "" for the
            // tariff name and uuid.
            val cost = packet.getString(FIELD_COST, "0")
            val dist = packet.getString(FIELD_DIST, "0")
            val allDist = packet.getString(FIELD_ALL_DIST, "0")
            val idle = packet.getString(FIELD_IDLE, "0")
            val timeTrip = packet.getString(FIELD_TIME_TRIP, "0")
            val tariffid = packet.getInt(FIELD_TARIFF_ID, 0)
            val tariffname = packet.getString(FIELD_TARIFF_NAME, "")
            // A missing order id becomes -1, while a missing tariff id becomes 0.
            val orderid = packet.getInt(FIELD_ORDER_ID, -1 )
            // Missing start or end times default to the moment of parsing, so absence cannot be
            // told apart from a real timestamp.
            val start = packet.getDateTime(FIELD_START, Date())
            val end = packet.getDateTime(FIELD_END, Date())
            val freestand = packet.getString(FIELD_FREESTAND, "0")

            // The stored count bounds the loop; a count of 0 or below gives an empty range and an
            // empty list.
            val cnt = packet.getInt(TRIPMINFO_CNT, 0)
            val tripMInfoList = Vector<TripMInfo>()
            for(i in 1..cnt){
                val prefix = i.toString()
                val record = TripMInfo.readUniversalInternal(packet, prefix)
                // Records the reader returns as null are dropped, so the list can be shorter than
                // the count.
                if(record != null){
                    tripMInfoList.addElement(record)
                }
            }

            val costfix = packet.getString(FIELD_COSTFIX, "0")
            val costtax = packet.getString(FIELD_COSTTAX, "0")
            val timemove = packet.getString(FIELD_TIMEMOVE, "0")
            val waitperiod = packet.getString(FIELD_WAITPERIOD, "0")
            val summgpstariffgrid = packet.getString(FIELD_SUMMGPSTARIFFGRID, "0")
            val uuid = packet.getString(FIELD_UUID, "")

            // Route parts follow the same count-then-prefixed-records pattern as the trip info,
            // but are collected into an ArrayList.
            val cntPoints = packet.getInt(ROUTE_PART_DATA_CNT, 0)
            val routePartList = ArrayList<RoutePartGpsData>()

            for(i in 1..cntPoints){
                val prefix = i.toString()
                val record = RoutePartGpsData.readUniversalInternal(packet, prefix)
                if(record != null){
                    routePartList.add(record)
                }
            }
            // Argument order follows the constructor, with orderId first, not the order the fields
            // were read or written.
            return PacketTripFinishedInfoRequest(orderid, cost, dist, allDist, idle, timeTrip, tariffid, tariffname, start, end, freestand, tripMInfoList, costfix, costtax, timemove, waitperiod, summgpstariffgrid, uuid, routePartList)
        }
    }
}
