/*
 * Parses a response from a stream into the success flag and message of
 * AbstractPacketSimpleResponse. The class adds only a toString that shows both values.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketEkipCheckOnStoyanResponse(isSuccessful: Boolean, message: String) :
    AbstractPacketSimpleResponse(isSuccessful, message) {

    override fun toString(): String {
        return "PacketEkipCheckOnStoyanResponse [message=$message, successful=$isSuccessful]"
    }

    companion object {

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketEkipCheckOnStoyanResponse {
            val mapDataWrapper = AbstractPacketUniversal.getMapDataWrapper(in_)

            // A missing flag gives failure, and a missing message gives the fixed fallback text.
            val successful = mapDataWrapper.getBool("s", false)
            val message = mapDataWrapper.getString("m", "APSR Ошибка")

            return PacketEkipCheckOnStoyanResponse(successful, message)
        }
    }
}
