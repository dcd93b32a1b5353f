/*
 * Carries one flag under the "delay" key, which is written and read back under the same name.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * Просьба отложить фотоосмотр; the server answers with PacketTakeDelayPhotoosmotrResponse.
 */
data class PacketTakeDelayPhotoosmotrRequest(val delay: Boolean) : AbstractPacketUniversal() {

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketTakeDelayPhotoosmotrRequest {
            val map = getMapDataWrapper(in_)
            // An absent flag reads as false, so an empty map means no delay is asked for.
            return PacketTakeDelayPhotoosmotrRequest(map.getBool("delay", false))
        }
    }

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putBool("delay", delay)
    }
}
