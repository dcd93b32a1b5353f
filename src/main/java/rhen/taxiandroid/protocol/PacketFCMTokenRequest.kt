package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketFCMTokenRequest(
       val token: String
) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putString(TOKEN, token)
    }

    companion object {
        /**
         * One shared key constant keeps the writer and the reader in step.
         */
        private const val TOKEN = "token"
        fun of(in_: DataInputStream): PacketFCMTokenRequest {
            val mapDataWrapper = getMapDataWrapper(in_)
            val token = mapDataWrapper.getString(TOKEN, "")
            return PacketFCMTokenRequest(token)
        }
    }
}
