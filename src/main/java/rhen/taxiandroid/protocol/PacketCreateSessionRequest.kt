/*
 * Carries a session-creation request with five fields. The companion factory reads them from a
 * stream's map, and writeUniversalInternal writes them back under the same short keys. Both sides
 * must keep the key strings identical for a round trip to work.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketCreateSessionRequest(
    val pozyvnoi: Int,
    val password: String,
    val vehicleid: Int,
    val driverid: Int,
    val pincode: String
) : AbstractPacketUniversal() {

    companion object {

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketCreateSessionRequest {
            val mapDataWrapper = AbstractPacketUniversal.getMapDataWrapper(in_)
            val pozyvnoi = mapDataWrapper.getInt("poz", 0)
            val password = mapDataWrapper.getString("password", "")
            val vehicleid = mapDataWrapper.getInt("vehicleid", 0)
            val driverid = mapDataWrapper.getInt("driverid", 0)
            // A missing pincode falls back to "0", and missing integer fields fall back to 0.
            val pincode = mapDataWrapper.getString("pincode", "0")

            return PacketCreateSessionRequest(pozyvnoi, password, vehicleid, driverid, pincode)
        }
    }

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("poz", pozyvnoi)
        out_.putString("password", password)
        out_.putInt("vehicleid", vehicleid)
        out_.putInt("driverid", driverid)
        out_.putString("pincode", pincode)
    }
}
