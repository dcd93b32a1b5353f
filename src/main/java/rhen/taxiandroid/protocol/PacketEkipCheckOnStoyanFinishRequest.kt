/*
 * Carries a stoyan id together with a boolean check flag. The factory reads both keys from the
 * stream's map. writeUniversalInternal lets the parent write its part first, then appends the flag
 * under ch.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketEkipCheckOnStoyanFinishRequest(stoyanId: Int, val isCheck: Boolean) :
    AbstractPacketForStoyanRequest(stoyanId) {

    override fun toString(): String {
        return "PacketEkipCheckOnStoyanFinishRequest [check=$isCheck, stoyanId=$stoyanId]"
    }

    companion object {

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketEkipCheckOnStoyanFinishRequest {
            val mapDataWrapper = AbstractPacketUniversal.getMapDataWrapper(in_)

            // A missing id reads as -1, and a missing flag reads as false.
            val stoyanId = mapDataWrapper.getInt("sid", -1)
            val check = mapDataWrapper.getBool("ch", false)

            return PacketEkipCheckOnStoyanFinishRequest(stoyanId, check)
        }
    }

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        super.writeUniversalInternal(out_)
        out_.putBool("ch", isCheck)
    }
}
