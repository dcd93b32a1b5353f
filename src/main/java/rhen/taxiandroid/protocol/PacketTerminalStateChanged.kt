/*
 * Carries a terminal state code as one byte, written as an int under key "s" by
 * writeUniversalInternal and read back under the same key by of, so both must agree on it.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketTerminalStateChanged(val state: Byte): AbstractPacketUniversal() {

    override fun toString(): String {
        return "PacketTerminalStateChanged(state=$state)"
    }

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("s", state.toInt())
    }

    companion object {
        const val STATE_IDLE: Byte = 0
        const val STATE_TAXOMETERSTARTEDNMIN: Byte = 10
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketTerminalStateChanged {
            val map = getMapDataWrapper(in_)
            // A missing "s" gives 0, which equals STATE_IDLE.
            val state = map.getInt("s", 0).toByte()
            return PacketTerminalStateChanged(state)
        }
    }
}
