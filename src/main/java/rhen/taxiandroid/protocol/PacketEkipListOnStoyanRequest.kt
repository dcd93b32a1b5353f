/*
 * Holds only a stoyan id, which the factory reads from the key sid and passes to
 * AbstractPacketForStoyanRequest. Writing is left to the parent class.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketEkipListOnStoyanRequest(stoyanId: Int) : AbstractPacketForStoyanRequest(stoyanId) {

    override fun toString(): String {
        return "PacketEkipListOnStoyanRequest [stoyanId=$stoyanId]"
    }

    companion object {

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketEkipListOnStoyanRequest {
            val mapDataWrapper = AbstractPacketUniversal.getMapDataWrapper(in_)
            // A missing id reads as -1.
            val stoyanId = mapDataWrapper.getInt("sid", -1)

            return PacketEkipListOnStoyanRequest(stoyanId)
        }
    }
}
