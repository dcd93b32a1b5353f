/*
 * Decodes a PacketTakeReservOrderRequest: the order index and wait time read from the packet's
 * key-value map feed the shared take-order base, and toString shows only the index.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketTakeReservOrderRequest(orderIdx: Int, waitTime: Byte) : AbstractPacketTakeOrder(orderIdx, waitTime) {

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketTakeReservOrderRequest {
            val mapDataWrapper = getMapDataWrapper(in_)
            // A missing "o" yields -1 as the order index.
            val orderIdx = mapDataWrapper.getInt("o", -1)
            val waitTime = mapDataWrapper.getInt("w", 0)
            return PacketTakeReservOrderRequest(orderIdx, waitTime.toByte())
        }
    }

    override fun toString(): String {
        return "PacketTakeReservOrderRequest [orderIdx=$orderIdx]"
    }

}
