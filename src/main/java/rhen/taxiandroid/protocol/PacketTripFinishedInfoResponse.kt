/*
 * Parses the server's reply to a finished-trip report into a success flag and message, read from
 * the short keys "s" and "m".
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketTripFinishedInfoResponse(isSuccessful: Boolean, message: String)
    : AbstractPacketSimpleResponse(isSuccessful, message) {

    override fun toString(): String {
        return "PacketTripFinishedInfoResponse [message=$message, successful=$isSuccessful]"
    }

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketTripFinishedInfoResponse {
            val packet = getMapDataWrapper(in_)
            // A missing flag counts as failure, and a missing message gets a fixed fallback text.
            val isSuccessful = packet.getBool("s", false)
            val message = packet.getString("m", "APSR Ошибка")
            return PacketTripFinishedInfoResponse(isSuccessful, message)
        }
    }
}
