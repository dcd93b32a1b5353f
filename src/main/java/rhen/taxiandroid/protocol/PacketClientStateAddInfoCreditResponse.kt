/*
 * Decodes the reply to an added-credit-info request into a simple success flag and a message. of
 * reads key s, defaulting to false, and key m, defaulting to a fixed error text, so a packet that
 * lacks s decodes as unsuccessful.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketClientStateAddInfoCreditResponse(
    isSuccessful: Boolean,
    message: String
) : AbstractPacketSimpleResponse(isSuccessful, message) {


    override fun toString(): String {
        return "PacketClientStateAddInfoCreditResponse " +
            "[message=${message}, successful=${isSuccessful}]"
    }


    companion object {

        @Throws(IOException::class)
        fun of(`in`: DataInputStream): PacketClientStateAddInfoCreditResponse {
            val map = getMapDataWrapper(`in`)

            val successful = map.getBool("s", false)
            val message = map.getString("m", "APSR Ошибка")
            return PacketClientStateAddInfoCreditResponse(
                isSuccessful = successful,
                message = message
            )
        }
    }
}
