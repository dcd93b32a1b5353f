/*
 * Parses the same "s" and "m" fields as the other simple responses, defaulting to failure and a
 * fixed error text when missing; toString gives only the class name, leaving both values out of
 * its text.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

class PacketRatingResponse (isSuccessful: Boolean, message: String,) : AbstractPacketSimpleResponse(
    isSuccessful = isSuccessful,
    message = message
) {
    override fun toString(): String {
        return "PacketRatingResponse";
    }

    companion object {
        fun of(in_: DataInputStream): PacketRatingResponse {
            val map = getMapDataWrapper(in_)
            return PacketRatingResponse(
                isSuccessful = map.getBool("s", false),
                message = map.getString("m", "APSR Ошибка"),
            )
        }
    }
}
