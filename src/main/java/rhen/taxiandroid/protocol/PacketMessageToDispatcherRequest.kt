/*
 * Sends a text to the dispatcher together with an order id, stored under "o" and "m" in the map.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * Сообщение диспетчеру (тревога, подтверждение, текст). orderId -2 means no order.
 */
data class PacketMessageToDispatcherRequest(
    val orderId: Int,
    val text: String
) : AbstractPacketUniversal() {

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketMessageToDispatcherRequest {
            val map = getMapDataWrapper(in_)
            // An absent "o" gives -2, the no-order value, and an absent text gives "".
            return PacketMessageToDispatcherRequest(map.getInt("o", -2), map.getString("m", ""))
        }
    }

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("o", orderId)
        out_.putString("m", text)
    }
}
