/*
 * Decodes the reply to a PacketTakeReservOrderRequest: of reads a success flag and message from
 * the key-value map, stores them in the simple-response base, and toString prints both.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketTakeReservOrderResponse(isSuccessful: Boolean, message: String) :
    AbstractPacketSimpleResponse(isSuccessful, message) {

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketTakeReservOrderResponse {
            val map = getMapDataWrapper(in_)
            // An absent "s" means unsuccessful.
            val successful = map.getBool("s", false)
            val message =
                map.getString("m", "APSR \u041e\u0448\u0438\u0431\u043a\u0430")
            return PacketTakeReservOrderResponse(successful, message)
        }
    }

    override fun toString(): String {
        return "PacketTakeReservOrderResponse [message=" + message + ", successful=" + isSuccessful + "]"
    }

}
