package rhen.taxiandroid.protocol

import java.io.DataInputStream

class PacketFirstOsmotrResponse(successful: Boolean, message: String) :
    AbstractPacketSimpleResponse(successful, message) {
    override fun toString(): String {
        return "PacketFirstOsmotrResponse [message=$message, successful=$isSuccessful]"
    }

    companion object {
        fun of(`in`: DataInputStream): PacketFirstOsmotrResponse {
            val pr = getMapDataWrapper(`in`)
            // Without "s" the response counts as failed, and without "m" it carries a fixed
            // fallback message.
            val successful = pr.getBool("s", false)
            val message = pr.getString("m", "APSR Ошибка")
            return PacketFirstOsmotrResponse(successful, message)
        }
    }
}
