/*
 * Declares the echo request, a packet with no fields. Its text form is the class name, and parsing
 * it consumes the map and uses none of its values.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * Проверка связи; the server answers with PacketEchoResponse.
 */
class PacketEchoRequest : AbstractPacketUniversal() {

    override fun toString(): String {
        return "PacketEchoRequest"
    }

    companion object {

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketEchoRequest {
            // The map is still read so the stream moves past this packet.
            getMapDataWrapper(in_)
            // No value from the map is used.
            return PacketEchoRequest()
        }
    }
}
