/*
 * Carries one app log event (pause, resume, GPS point, waiting start or stop) with an optional
 * order id, a time and a message through a MapDataWrapper. of decodes it from a stream, and
 * writeUniversalInternal fills the map for sending.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketAppLogEventRequest(
    val orderId: Int?,
    val time: Long,
    val type: Int,
    val message: String
) : AbstractPacketUniversal() {

    companion object {
        /**
         * Value read back when the orderId key is absent, which of maps to null; a stored orderId
         * of -2 would also come back as null.
         */
        private const val ORDER_ID_DEFAULT_BY_NULL = -2

        private const val EVENT_ORDER_ID = "orderId"
        private const val EVENT_TIME = "time"
        private const val EVENT_TYPE = "type"
        private const val EVENT_MESSAGE = "message"

        const val TYPE_PAUSE = 1
        const val TYPE_RESUME = 2
        const val TYPE_ADD_TRIP_GPS_POINT = 3
        const val TYPE_WAITING_START = 4
        const val TYPE_WAITING_STOP = 5

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketAppLogEventRequest {
            val packet = getMapDataWrapper(in_)
            val tmpOrderId = packet.getInt(EVENT_ORDER_ID, ORDER_ID_DEFAULT_BY_NULL)
            return PacketAppLogEventRequest(
                if (tmpOrderId == ORDER_ID_DEFAULT_BY_NULL) null else tmpOrderId,
                packet.getLong(EVENT_TIME, 0),
                packet.getInt(EVENT_TYPE, 0),
                packet.getString(EVENT_MESSAGE, "")
            )
        }
    }

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        // A null orderId writes no key at all, so of reads the -2 default and restores null.
        orderId?.let {
            out_.putInt(EVENT_ORDER_ID, it)
        }
        out_.putLong(EVENT_TIME, time)
        out_.putInt(EVENT_TYPE, type)
        out_.putString(EVENT_MESSAGE, message)
    }
}
