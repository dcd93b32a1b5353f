/*
 * Decodes a take-free-order request: the order index and wait time come from the packet's
 * key-value map and go to the shared take-order base.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketTakeFreeOrderRequest(orderIdx: Int, waitTime: Byte) :

    AbstractPacketTakeOrder(orderIdx, waitTime) {

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketTakeFreeOrderRequest {
            val mapDataWrapper = getMapDataWrapper(in_)
            val orderIdx = mapDataWrapper.getInt("o", -1)
            val waitTime = mapDataWrapper.getInt("w", 0)
            // toByte keeps only the low eight bits, so a wait of 300 becomes 44.
            return PacketTakeFreeOrderRequest(orderIdx, waitTime.toByte())
        }
    }

    override fun toString(): String {
        return "PacketTakeFreeOrderRequest [orderIdx=" + orderIdx + ", waitTime=" + waitTime + "]"
    }

}
