/*
 * Request to confirm a reserved order. of reads the order index from o, with -1 when absent, and
 * the wait time from w, with 0 when absent.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketConfirmReservOrderRequest(
    orderIdx: Int,
    waitTime: Byte
) : AbstractPacketTakeOrder(orderIdx, waitTime) {


    companion object {
        @Throws(IOException::class)
        fun of(`in`: DataInputStream): PacketConfirmReservOrderRequest {
            val map = getMapDataWrapper(`in`)
            val orderIdx = map.getInt("o", -1)
            // w is read as an Int and narrowed to a Byte, keeping only the low 8 bits: 200 becomes
            // -56, and 300 becomes 44.
            val waitTime = map.getInt("w", 0).toByte()
            return PacketConfirmReservOrderRequest(orderIdx, waitTime)
        }

    }


    override fun toString(): String = "PacketConfirmReservOrderRequest " +
        "[orderIdx=${orderIdx}, waitTime=${waitTime.toInt()}]"


}
