/*
 * Decodes the server's reply to a take-free-order request into a success flag and message held by
 * the simple-response base, built by of from the packet's key-value map.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketTakeFreeOrderResponse(isSuccessful: Boolean, message: String) :
    AbstractPacketSimpleResponse(isSuccessful, message) {

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketTakeFreeOrderResponse {
            val map = getMapDataWrapper(in_)
            val successful = map.getBool("s", false)
            // Without "m", a fixed fallback text is used.
            val message =
                map.getString("m", "APSR \u041e\u0448\u0438\u0431\u043a\u0430")
            return PacketTakeFreeOrderResponse(successful, message)
        }
    }

    override fun toString(): String {
        return "PacketTakeFreeOrderResponse [message=" + message + ", successful=" + isSuccessful + "]"
    }

}
