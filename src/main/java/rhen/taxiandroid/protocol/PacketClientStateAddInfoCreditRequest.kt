/*
 * Declares a request packet with no fields. Its text form is only the class name, and reading it
 * consumes the map without using any value from it.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * Запрос сведений о кредите; the server answers with PacketClientStateAddInfoCreditResponse.
 */
class PacketClientStateAddInfoCreditRequest : AbstractPacketUniversal() {

    override fun toString(): String {
        return "PacketClientStateAddInfoCreditRequest"
    }

    companion object {

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketClientStateAddInfoCreditRequest {
            // The map is still read so the stream moves past this packet.
            getMapDataWrapper(in_)
            // Whatever values the map held are dropped.
            return PacketClientStateAddInfoCreditRequest()
        }
    }
}
