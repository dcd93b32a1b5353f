/*
 * Simple success-and-message response; of reads "s" and "m" from the incoming map, treating a
 * missing "s" as failure and a missing "m" as a fixed error text, and toString prints both values.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

class PacketPredlagResponseAcc (isSuccessful: Boolean, message: String,) : AbstractPacketSimpleResponse(
    isSuccessful = isSuccessful,
    message = message
) {
    override fun toString(): String {
        return "PacketPredlagResponseAcc [message=$message, successful=$isSuccessful]";
    }

    companion object {
        fun of(in_: DataInputStream): PacketPredlagResponseAcc {
            val map = getMapDataWrapper(in_)
            return PacketPredlagResponseAcc(
                isSuccessful = map.getBool("s", false),
                message = map.getString("m", "APSR Ошибка"),
            )
        }
    }
}
