/*
 * Builds and parses a request packet holding an order record, a comment, a timeout and an action;
 * writeUniversalInternal stores each under a map key and of reads them back, defaulting any
 * missing value.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketPredlagRequest(
    val orderRecord: OrderRecord,
    val comment: String,
    val timeOut: Int,
    val action: String,
) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putString("comment", comment)
        out_.putInt("timeOut", timeOut)
        orderRecord.write(out_, 0)
        out_.putString("action", action)
    }

    companion object {
        const val ACTION_PREDLAG = "PREDLAG"
        const val ACTION_PREDVARPREDLAG = "PREDVARPREDLAG"
        fun of(in_: DataInputStream): PacketPredlagRequest {
            val map = getMapDataWrapper(in_)
            return PacketPredlagRequest(
                orderRecord = OrderRecord.read(map, 0),
                comment = map.getString("comment", ""),
                timeOut = map.getInt("timeOut", 0),
                action = map.getString("action", ACTION_PREDLAG)
            )
        }
    }
}
