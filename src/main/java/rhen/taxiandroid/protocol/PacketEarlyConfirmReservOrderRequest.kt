/*
 * Builds a request carrying an order index and passes a zero byte as the second
 * AbstractPacketTakeOrder argument. The factory reads only the order index from the stream.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketEarlyConfirmReservOrderRequest(orderIdx: Int) : AbstractPacketTakeOrder(orderIdx, 0.toByte()) {

    override fun toString(): String {
        return "PacketEarlyConfirmReservOrderRequest [orderIdx=$orderIdx]"
    }

    companion object {

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketEarlyConfirmReservOrderRequest {
            val mapDataWrapper = AbstractPacketUniversal.getMapDataWrapper(in_)
            // A missing index reads as -1, and toString shows the stored value.
            val orderIdx = mapDataWrapper.getInt("o", -1)

            return PacketEarlyConfirmReservOrderRequest(orderIdx)
        }
    }
}
