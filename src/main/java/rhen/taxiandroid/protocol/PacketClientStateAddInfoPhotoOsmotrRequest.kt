/*
 * Declares a photo-inspection request packet that has no fields. It prints as its class name, and
 * reading it takes the map off the stream and ignores every entry.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * Запрос подсказок и состояния фотоосмотра; the server answers with PacketClientStateAddInfoPhotoOsmotrResponse.
 */
class PacketClientStateAddInfoPhotoOsmotrRequest : AbstractPacketUniversal() {

    override fun toString(): String {
        return "PacketClientStateAddInfoPhotoOsmotrRequest"
    }

    companion object {

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketClientStateAddInfoPhotoOsmotrRequest {
            // The map is still read so the stream moves past this packet.
            getMapDataWrapper(in_)
            // Every instance is alike, so nothing from the map is needed to build it.
            return PacketClientStateAddInfoPhotoOsmotrRequest()
        }
    }
}
