/*
 * Parses a response packet from a stream into the success flag and message kept by
 * AbstractPacketSimpleResponse, reading them from the keys s and m.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketEarlyConfirmReservOrderResponse(isSuccessful: Boolean, message: String) :
    AbstractPacketSimpleResponse(isSuccessful, message) {

    override fun toString(): String {
        return "PacketEarlyConfirmReservOrderResponse [message=$message, successful=$isSuccessful]"
    }

    companion object {

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketEarlyConfirmReservOrderResponse {
            val mapDataWrapper = AbstractPacketUniversal.getMapDataWrapper(in_)
            // Absent keys give false and a fixed fallback message, so a response without these
            // fields always reads as unsuccessful.
            val successful = mapDataWrapper.getBool("s", false)
            val message = mapDataWrapper.getString("m", "Ошибка")

            return PacketEarlyConfirmReservOrderResponse(successful, message)
        }
    }
}
