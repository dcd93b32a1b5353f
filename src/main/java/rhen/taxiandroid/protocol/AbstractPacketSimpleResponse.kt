/*
 * Both fields are set when the packet is built, and both are always written to its map.
 */
package rhen.taxiandroid.protocol

/**
 * A reply that tells success under "s" and carries a text under "m".
 */
abstract class AbstractPacketSimpleResponse(
	val isSuccessful: Boolean,
	val message: String
) : AbstractPacketUniversal() {

	override fun writeUniversalInternal(out_: MapDataWrapper) {
		out_.putBool("s", isSuccessful)
		out_.putString("m", message)
	}
}
