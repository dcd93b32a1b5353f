/*
 * Represents a credit request with no fields of its own. The factory calls getMapDataWrapper on
 * the stream and ignores the result, and writeUniversalInternal adds nothing.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketCreditRequest : AbstractPacketUniversal() {

    override fun toString(): String {
        return "PacketCreditRequest"
    }

    companion object {

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketCreditRequest {
            AbstractPacketUniversal.getMapDataWrapper(in_)
            return PacketCreditRequest()
        }
    }

    override fun writeUniversalInternal(out_: MapDataWrapper) {
    }
}
