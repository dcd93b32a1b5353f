/*
 * Serializes a list of integers as a count under "c" plus one entry per index under "p0", "p1" and
 * so on, and of rebuilds the list from those same keys.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketEkipListOnStoyanResponse(val ekips: List<Int>) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("c", ekips.size)
        for (i in ekips.indices) {
            out_.putInt("p$i", ekips[i])
        }
    }

    companion object {
        fun of(in_: DataInputStream): PacketEkipListOnStoyanResponse {
            val mapDataWrapper = getMapDataWrapper(in_)
            val count = mapDataWrapper.getInt("c", 0)
            val list = ArrayList<Int>()
            // A count of 0 or below gives an empty list, and a missing index key adds 0 instead of
            // being skipped.
            for (j in 0 until count) {
                list.add(mapDataWrapper.getInt("p$j", 0))
            }
            return PacketEkipListOnStoyanResponse(list)
        }
    }
}
