package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketClientStateAddInfoPhotoOsmotrResponse(
    val photoHintList: List<PhotoRecord>,
    isSuccessful: Boolean,
    message: String
) : AbstractPacketSimpleResponse(isSuccessful, message) {

    override fun toString(): String {
        return "PacketClientStateAddInfoBaseRequest " +
            "[message=${message}, successful=${isSuccessful}" +
            "photoHintList${photoHintList}" +
            "]"
    }

    override fun writeUniversalInternal(out: MapDataWrapper) {
        super.writeUniversalInternal(out)
        // The count is written first. Each record goes under its 1-based index string, so two
        // hints are stored under "1" and "2".
        out.putInt(COUNT, photoHintList.size)
        for (i in 1..photoHintList.size) {
            PhotoRecord.writeUniversalInternal(
                out,
                i.toString(),
                photoHintList.get(i - 1)
            )
        }
    }

    companion object {
        private const val COUNT = "count"

        @Throws(IOException::class)
        fun of(`in`: DataInputStream): PacketClientStateAddInfoPhotoOsmotrResponse {
            val out = getMapDataWrapper(`in`)
            val _Count = out.getInt(COUNT, 0)
            val _PhotoHintList = mutableListOf<PhotoRecord>()
            // Must use the same 1-based keys as the writer. A count of 0, a missing count or a
            // negative count gives an empty range and an empty list.
            for (i in 1.._Count) {
                _PhotoHintList.add(
                    PhotoRecord.readUniversalInternal(
                        out,
                        i.toString()
                    )
                )
            }
            // Same simple-response keys as the other responses: a missing "s" means failure.
            val _Successful = out.getBool("s", false)
            val _MessageS = out.getString("m", "APSR Ошибка")
            return PacketClientStateAddInfoPhotoOsmotrResponse(
                photoHintList = _PhotoHintList,
                isSuccessful = _Successful,
                message = _MessageS
            )
        }
    }
}
