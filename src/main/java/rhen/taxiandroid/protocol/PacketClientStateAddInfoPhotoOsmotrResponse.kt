/*
 * Response holding a list of photo hints plus the success flag and message. The list is serialized
 * as a count followed by one PhotoRecord per 1-based index key, and of reads it back the same way
 * before reading s and m.
 */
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

    /**
     * Writes the base fields first, then count, then each record under its 1-based position as
     * prefix. A list of two goes out as count=2 with records keyed "1" and "2", which of reads
     * back in the same order.
     */
    override fun writeUniversalInternal(out: MapDataWrapper) {
        super.writeUniversalInternal(out)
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
            val map = getMapDataWrapper(`in`)
            val count = map.getInt(COUNT, 0)
            val photoHintList = mutableListOf<PhotoRecord>()
            // A count of 0, or a negative count, gives an empty range, so the list comes back
            // empty instead of failing.
            for (i in 1..count) {
                photoHintList.add(
                    PhotoRecord.readUniversalInternal(
                        map,
                        i.toString()
                    )
                )
            }
            val successful = map.getBool("s", false)
            val message = map.getString("m", "APSR Ошибка")
            return PacketClientStateAddInfoPhotoOsmotrResponse(
                photoHintList = photoHintList,
                isSuccessful = successful,
                message = message
            )
        }
    }
}
