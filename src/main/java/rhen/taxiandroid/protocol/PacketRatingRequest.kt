/*
 * Sends a rating for an order and a client: the three integers are written under private key
 * constants, and of reads them back with the same constants, so writer and reader share one set of
 * keys.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketRatingRequest(
    val orderID: Int,
    val clientID: Int,
    val rating: Int
) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt(RATING_ORDERID, orderID)
        out_.putInt(RATING_CLIENTID, clientID)
        out_.putInt(RATING_VALUE, rating)
    }

    companion object {
        private const val RATING_ORDERID    = "ORDERID"
        private const val RATING_CLIENTID   = "CLIENTID"
        private const val RATING_VALUE      = "RATING"

        fun of(in_: DataInputStream): PacketRatingRequest {
            val map = getMapDataWrapper(in_)
            // Any key absent from the map yields 0, so a packet with no fields parses as order 0,
            // client 0, rating 0.
            val orderID     = map.getInt(RATING_ORDERID, 0)
            val clientID    = map.getInt(RATING_CLIENTID, 0)
            val rating      = map.getInt(RATING_VALUE, 0)

            return PacketRatingRequest(orderID, clientID, rating)
        }
    }
}
