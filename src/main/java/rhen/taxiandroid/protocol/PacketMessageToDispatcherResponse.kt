/*
 * Reads the dispatcher's reply as a success flag and a message, and passes both to
 * AbstractPacketSimpleResponse.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketMessageToDispatcherResponse(isSuccessful: Boolean, message: String) :
    AbstractPacketSimpleResponse(isSuccessful, message) {

    override fun toString(): String =
        "PacketMessageToDispatcherResponse [message=$message, successful=$isSuccessful]"

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketMessageToDispatcherResponse {
            val map = getMapDataWrapper(in_)
            // Without "s" the reply counts as failed, and without "m" the fixed fallback text is
            // used.
            return PacketMessageToDispatcherResponse(map.getBool("s", false), map.getString("m", "APSR Ошибка"))
        }
    }
}
