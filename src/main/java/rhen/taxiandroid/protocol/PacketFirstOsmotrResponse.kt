package rhen.taxiandroid.protocol

import java.io.DataInputStream

class PacketFirstOsmotrResponse(successful: Boolean, message: String) :
    AbstractPacketSimpleResponse(successful, message) {
    override fun toString(): String {
        return "PacketFirstOsmotrResponse [message=$message, successful=$isSuccessful]"
    }

    companion object {
        fun of(`in`: DataInputStream): PacketFirstOsmotrResponse {
            val map = getMapDataWrapper(`in`)
            // Absent keys give false and a fixed error text, so an empty map decodes as a failed
            // reply.
            val successful = map.getBool("s", false)
            val message = map.getString("m", "APSR Ошибка")
            return PacketFirstOsmotrResponse(successful, message)
        }
    }
}
