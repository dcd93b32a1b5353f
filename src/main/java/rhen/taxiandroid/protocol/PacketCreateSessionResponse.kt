/*
 * Carries the reply to session creation: a return code from the RETCODE constants, a session key
 * and three lists. The factory reads each list's count first, then one entry per index starting at
 * 1. writeUniversalInternal writes the same counts and indexed entries, so a list of n items
 * round-trips through the keys for indices 1..n.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketCreateSessionResponse(
    val retcode: Int,
    val sessionkey: String,
    val vehicles: MutableList<VehicleInfo> = ArrayList(),
    val drivers: MutableList<DriverInfo> = ArrayList(),
    val trackedApps: MutableList<String>
) : AbstractPacketUniversal() {

    companion object {
        /**
         * These are the wire values stored under retcode, and a missing retcode also reads as
         * RETCODE_UNKNOWN.
         */
        const val RETCODE_UNKNOWN = 0
        const val RETCODE_OK = 1
        const val RETCODE_WRONG_POZ_PSW = 2
        const val RETCODE_WRONG_PINCODE = 3
        const val RETCODE_NEED_AUTH = 4
        const val RETCODE_OTHER_ERR = 5

        /**
         * These are the count key and per-item key prefix for trackedApps, and each item key is
         * the prefix plus a 1-based index.
         */
        private const val PROP_PACKAGE_CNT = "pkgc"
        private const val PROP_PACKAGE_NAME = "pkgn"

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketCreateSessionResponse {
            val mapDataWrapper = AbstractPacketUniversal.getMapDataWrapper(in_)

            // An absent retcode reads as RETCODE_UNKNOWN.
            val retcode = mapDataWrapper.getInt("retcode", RETCODE_UNKNOWN)
            val sessionkey = mapDataWrapper.getString("sessionkey", "")

            val vehicles = ArrayList<VehicleInfo>()

            val vehiclesCnt = mapDataWrapper.getInt("vehiclesCnt", 0)
            // A missing or zero count gives an empty range, so the list stays empty.
            // VehicleInfo.read picks each entry by its 1-based index.
            for (idx in 1..vehiclesCnt) {
                vehicles.add(VehicleInfo.read(mapDataWrapper, idx))
            }

            val drivers = ArrayList<DriverInfo>()

            val driversCnt = mapDataWrapper.getInt("driversCnt", 0)
            for (idx in 1..driversCnt) {
                drivers.add(DriverInfo.read(mapDataWrapper, idx))
            }

            val trackedApps = ArrayList<String>()
            val pkgCnt = mapDataWrapper.getInt(PROP_PACKAGE_CNT, 0)
            for (idx in 1..pkgCnt) {
                // With pkgc=2 this reads pkgn1 and pkgn2, and a missing name falls back to an
                // empty string.
                trackedApps.add(mapDataWrapper.getString(PROP_PACKAGE_NAME + idx, ""))
            }

            return PacketCreateSessionResponse(retcode, sessionkey, vehicles, drivers, trackedApps)
        }
    }

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("retcode", retcode)
        out_.putString("sessionkey", sessionkey)

        out_.putInt("vehiclesCnt", vehicles.size)
        // The index runs from 1 while the list is 0-based, hence idx - 1. This matches the 1-based
        // keys that the factory reads back.
        for (idx in 1..vehicles.size) {
            val vehicle = vehicles[idx - 1]
            VehicleInfo.write(out_, idx, vehicle)
        }

        out_.putInt("driversCnt", drivers.size)
        for (idx in 1..drivers.size) {
            val driver = drivers[idx - 1]
            DriverInfo.write(out_, idx, driver)
        }

        out_.putInt(PROP_PACKAGE_CNT, trackedApps.size)
        for (idx in 1..trackedApps.size) {
            val pkgName = trackedApps[idx - 1]
            out_.putString(PROP_PACKAGE_NAME + idx, pkgName)
        }
    }
}
