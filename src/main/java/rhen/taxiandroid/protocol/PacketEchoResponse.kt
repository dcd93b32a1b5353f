/*
 * Declares the echo reply, an empty packet. Its text form is the class name, and parsing it reads
 * the map only to consume it.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * Ответ на PacketEchoRequest.
 */
class PacketEchoResponse : AbstractPacketUniversal() {

    override fun toString(): String {
        return "PacketEchoResponse"
    }

    companion object {

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketEchoResponse {
            // The map is still read so the stream moves past this packet.
            getMapDataWrapper(in_)
            // The map's content is not used.
            return PacketEchoResponse()
        }
    }
}
