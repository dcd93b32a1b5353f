/*
 * Parses a credit response from a stream into the success flag and message held by
 * AbstractPacketSimpleResponse, using the keys s and m.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketCreditResponse(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message) {

    override fun toString(): String {
        return "PacketCreditResponse [message=$message, successful=$isSuccessful]"
    }

    companion object {

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketCreditResponse {
            val mapDataWrapper = AbstractPacketUniversal.getMapDataWrapper(in_)

            // A missing flag reads as failure, and a missing message falls back to a fixed error
            // text.
            val successful = mapDataWrapper.getBool("s", false)
            val message = mapDataWrapper.getString("m", "APSR Ошибка")

            return PacketCreditResponse(successful, message)
        }
    }
}
