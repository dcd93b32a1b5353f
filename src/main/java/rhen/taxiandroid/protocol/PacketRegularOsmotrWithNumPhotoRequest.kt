/*
 * Carries a photo number, a packet number and a buffer string; writeUniversalInternal stores the
 * three under private key constants, and of reads them back with the same keys.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketRegularOsmotrWithNumPhotoRequest(
    val numPhoto: Int,
    val numberPacket: Int,
    val bufferBase64: String,
) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt(NUMPHOTO, numPhoto)
        out_.putInt(NUMBERPACKET, numberPacket)
        out_.putString(BUFFER, bufferBase64)
    }

    companion object {
        private const val NUMPHOTO = "numphoto";
        private const val NUMBERPACKET = "numberpacket";
        private const val BUFFER = "buffer";
        fun of (in_: DataInputStream): PacketRegularOsmotrWithNumPhotoRequest {
            val map = getMapDataWrapper(in_)
            // Missing keys give 0 for both numbers and an empty buffer, so a caller cannot tell an
            // absent field from a real zero.
            return PacketRegularOsmotrWithNumPhotoRequest(
                numPhoto = map.getInt(NUMPHOTO, 0),
                numberPacket = map.getInt(NUMBERPACKET, 0),
                bufferBase64 = map.getString(BUFFER, "")
            )
        }
    }
}
