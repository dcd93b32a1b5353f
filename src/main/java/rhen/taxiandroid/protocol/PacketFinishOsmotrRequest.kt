package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketFinishOsmotrRequest(val lenPhoto: Int): AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("lenPhoto", lenPhoto)
    }

    companion object {
        fun of(in_: DataInputStream): PacketFinishOsmotrRequest {
            val mapDataWrapper = getMapDataWrapper(in_)
            // The 0 default means an absent field cannot be told apart from a real zero.
            val lenPhoto = mapDataWrapper.getInt("lenPhoto", 0)
            return PacketFinishOsmotrRequest(lenPhoto)
        }
    }
}
