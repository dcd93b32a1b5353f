package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketFiscalCheckRequest(
    val uuid: String,
    val isRecreate: Boolean
) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putString(FISCAL_UUID, uuid)
        out_.putBool(FISCAL_RECREATE, isRecreate)
    }

    companion object {
        private const val FISCAL_UUID = "UUID"
        private const val FISCAL_RECREATE = "RECREATE"
        fun of(`in`: DataInputStream): PacketFiscalCheckRequest {
            val map = getMapDataWrapper(`in`)
            // An absent uuid reads as an empty string and an absent flag as false, so a bare map
            // decodes to a request without recreate.
            val uuid = map.getString(FISCAL_UUID, "")
            val recreate = map.getBool(FISCAL_RECREATE,false)
            return PacketFiscalCheckRequest(uuid, recreate)
        }
    }
}
