/*
 * Decodes the acknowledgement of a client state change. of reads s as the success flag, false when
 * absent, and m as the message, falling back to a fixed error text; toString prints both.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketClientStateChangedResponse(
    isSuccessful: Boolean,
    message: String
) : AbstractPacketSimpleResponse(isSuccessful, message) {


    override fun toString(): String {
        return "PacketClientStateChangedResponse " +
            "[message=${message}, successful=${isSuccessful}]"
    }

    companion object {
        @Throws(IOException::class)
        fun of(`in`: DataInputStream): PacketClientStateChangedResponse {
            val map = getMapDataWrapper(`in`)

            val successful = map.getBool("s", false)
            val message = map.getString("m", "APSR Ошибка")
            return PacketClientStateChangedResponse(successful, message)
        }

    }

}
