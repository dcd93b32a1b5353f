/*
 * Carries the app version, OS version, device model and chat flag as a universal packet. of()
 * reads a key-value map from the stream and fills each field, using empty strings and false for
 * absent keys. writeUniversalInternal puts the same four keys back.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketVersionInfoRequest(
    val version: String,
    val osVersion: String,
    val deviceModel: String,
    val chatAvailable: Boolean
) : AbstractPacketUniversal() {

    companion object {
        private val VERSION = "version"
        private val OS_VERSION = "osVersion"
        private val DEVICE_MODEL = "deviceModel"
        private val CHAT_AVAILABLE = "chatAvailable"

        @Throws(IOException::class)
        fun of(inputStream: DataInputStream): PacketVersionInfoRequest {
            val mapDataWrapper = getMapDataWrapper(inputStream)

            return PacketVersionInfoRequest(
                mapDataWrapper.getString(VERSION, ""),
                mapDataWrapper.getString(OS_VERSION, ""),
                mapDataWrapper.getString(DEVICE_MODEL, ""),
                mapDataWrapper.getBool(CHAT_AVAILABLE, false)
            )
        }
    }

    /**
     * Keys must match those read in of(), or that value is lost on a round trip.
     */
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putString(VERSION, version)
        out_.putString(OS_VERSION, osVersion)
        out_.putString(DEVICE_MODEL, deviceModel)
        out_.putBool(CHAT_AVAILABLE, chatAvailable)
    }
}
