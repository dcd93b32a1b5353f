/*
 * Decodes the reply to a reserved-order confirmation into a success flag and a message. s defaults
 * to false and m to a fixed error text, so a reply missing s is treated as a failure.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketConfirmReservOrderResponse(
    isSuccessful: Boolean,
    message: String
) : AbstractPacketSimpleResponse(isSuccessful, message) {


    override fun toString(): String {
        return "PacketConfirmReservOrderResponse " +
            "[message=${message}, successful=${isSuccessful}]"
    }

    companion object {
        @Throws(IOException::class)
        fun of(`in`: DataInputStream): PacketConfirmReservOrderResponse {
            val map = getMapDataWrapper(`in`)
            val successful = map.getBool("s", false)
            val message = map.getString("m", "APSR Ошибка")
            return PacketConfirmReservOrderResponse(successful, message)
        }

    }

}
