/*
 * Asks for the state of all stoyans and carries no fields; its text form is only the class name.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * Запрос состояния стоянок; the server answers with PacketStoyanFullResponse.
 */
class PacketStoyanListRequest : AbstractPacketUniversal() {

    override fun toString(): String {
        return "PacketStoyanListRequest"
    }

    companion object {

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketStoyanListRequest {
            // The map is still read so the stream moves past this packet.
            getMapDataWrapper(in_)
            // No value in the map is used.
            return PacketStoyanListRequest()
        }
    }
}
