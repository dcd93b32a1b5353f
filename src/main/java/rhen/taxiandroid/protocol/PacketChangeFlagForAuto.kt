/*
 * Sets one of two flags, chosen by flagtype, to a boolean value. The value travels under the key
 * "mofa" and the type under "flagtype".
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketChangeFlagForAuto(
	val flagtype: Int,
	val isFlagvalue: Boolean
) : AbstractPacketUniversal() {

	companion object {
		const val FLAGTYPE_MEETORDER = 0
		const val FLAGTYPE_PREDVARPREDLAG = 1

		private const val FLAGVALUE = "mofa"
		private const val FLAGTYPE = "flagtype"

		@Throws(IOException::class)
		fun of(in_: DataInputStream): PacketChangeFlagForAuto {
			val packet = getMapDataWrapper(in_)
			// Missing keys give FLAGTYPE_MEETORDER and false.
			val flagtype = packet.getInt(FLAGTYPE, FLAGTYPE_MEETORDER)
			val flagvalue = packet.getBool(FLAGVALUE, false)
			return PacketChangeFlagForAuto(flagtype, flagvalue)
		}

	}

	override fun writeUniversalInternal(out_: MapDataWrapper) {
		// The write order doesn't matter to of, which reads each value by its key.
		out_.putBool(FLAGVALUE, isFlagvalue)
		out_.putInt(FLAGTYPE, flagtype)
	}
}
