/*
 * Adds an accepted flag to the take-order packet: the parent writes its own fields first, then the
 * flag is added under "ac", and of rebuilds all three from the map.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

class PacketPredlagResponse (
    orderIdx: Int,
    waitTime: Byte,
    val isAccepted: Boolean,
    ) : AbstractPacketTakeOrder(
        orderIdx = orderIdx,
        waitTime = waitTime,
    ) {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        super.writeUniversalInternal(out_)
        out_.putBool("ac", isAccepted)
    }

    override fun toString(): String {
        return "PacketPredlagResponse [accepted=$isAccepted, orderIdx=${orderIdx}, waitTime=${waitTime.toInt()}]"
    }

    companion object {
        fun of(in_: DataInputStream): PacketPredlagResponse {
            val map = getMapDataWrapper(in_)
            return PacketPredlagResponse(
                orderIdx = map.getInt("o", -1),
                waitTime = map.getInt("w", 0).toByte(),
                isAccepted = map.getBool("ac", false)
            )
        }
    }
}
