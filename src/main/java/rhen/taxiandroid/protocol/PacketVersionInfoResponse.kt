/*
 * Server reply to a version report, holding a success flag and a message inherited from
 * AbstractPacketSimpleResponse; of() decodes both from the stream's key-value map.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketVersionInfoResponse : AbstractPacketSimpleResponse {

    constructor(isSuccessful: Boolean, message: String) : super(isSuccessful, message)

    override fun toString(): String {
        return "PacketVersionInfoResponse [message=" + message + ", successful=" + isSuccessful + "]"
    }

    companion object {

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketVersionInfoResponse {
            val mapDataWrapper = AbstractPacketUniversal.getMapDataWrapper(in_)

            val successful = mapDataWrapper.getBool("s", false)
            // A missing "m" yields this fixed fallback text instead of an empty string, while a
            // missing "s" reads as false.
            val message = mapDataWrapper.getString("m", "APSR Ошибка")

            return PacketVersionInfoResponse(successful, message)
        }
    }

}
