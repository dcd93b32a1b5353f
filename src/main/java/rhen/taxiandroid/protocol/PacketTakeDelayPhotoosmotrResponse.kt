/*
 * Decodes the server's reply to a PacketTakeDelayPhotoosmotrRequest-style call: of reads the
 * packet's key-value map, takes a success flag and a message, and hands both to the shared
 * simple-response base, whose fields toString then prints.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketTakeDelayPhotoosmotrResponse(isSuccessful: Boolean, message: String) :
    AbstractPacketSimpleResponse(isSuccessful, message) {

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketTakeDelayPhotoosmotrResponse {
            val map = getMapDataWrapper(in_)
            // A missing "s" counts as failure.
            val successful = map.getBool("s", false)
            val message =
                map.getString("m", "APSR \u041e\u0448\u0438\u0431\u043a\u0430")
            return PacketTakeDelayPhotoosmotrResponse(successful, message)
        }
    }

    override fun toString(): String {
        return "PacketTakeDelayPhotoosmotrResponse [message=" + message + ", successful=" + isSuccessful + "]"
    }

}
