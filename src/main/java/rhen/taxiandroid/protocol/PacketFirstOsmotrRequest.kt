package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketFirstOsmotrRequest(
    val lenPhotoList: List<Int> // размер фоток на старте
) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt(CNT, lenPhotoList.size)
        for (i in lenPhotoList.indices) {
            // For the list [120, 340] this writes cnt=2, len_0=120 and len_1=340.
            out_.putInt("${LEN}_$i", lenPhotoList[i])
        }
    }

    companion object {
        private const val CNT = "cnt"
        private const val LEN = "len"

        fun of(`in`: DataInputStream): PacketFirstOsmotrRequest {
            val map = getMapDataWrapper(`in`)
            val cnt = map.getInt(CNT, 0)
            val list = mutableListOf<Int>()
            // A missing or non-positive count yields an empty list, and any missing entry reads as
            // 0.
            if (cnt > 0) {
                for (i in 0 until cnt) {
                    val len = map.getInt("${LEN}_$i", 0)
                    list.add(len)
                }
            }
            return PacketFirstOsmotrRequest(list)
        }
    }
}
