package rhen.taxiandroid.protocol

import java.io.DataInputStream

class PacketFinishOsmotrResponse(successful: Boolean, message: String) : AbstractPacketSimpleResponse(successful, message) {

    override fun toString(): String {
        return "PacketFinishOsmotrResponse [message=$message, successful=$isSuccessful]"
    }

    companion object {
        fun of(`in`: DataInputStream): PacketFinishOsmotrResponse {
            val map = getMapDataWrapper(`in`)
            // A missing flag counts as failure, and missing text becomes a fixed error message.
            val successful = map.getBool("s", false)
            val message = map.getString("m", "APSR Ошибка")
            return PacketFinishOsmotrResponse(successful, message)
        }
    }
}
