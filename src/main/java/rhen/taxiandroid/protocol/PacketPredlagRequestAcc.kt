/*
 * Empty acknowledgement packet: of still reads the incoming map from the stream, consuming it,
 * then discards it and returns a fresh instance.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

class PacketPredlagRequestAcc: AbstractPacketUniversal() {
    override fun toString(): String {
        return "PacketPredlagRequestAcc []"
    }

    companion object {
        fun of(in_: DataInputStream): PacketPredlagRequestAcc {
            getMapDataWrapper(in_)
            return PacketPredlagRequestAcc()
        }
    }
}
