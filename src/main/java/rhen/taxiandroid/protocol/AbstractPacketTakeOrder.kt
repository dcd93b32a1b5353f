/*
 * waitTime is a signed Byte widened to Int, so values from -128 to 127 are written unchanged.
 */
package rhen.taxiandroid.protocol

/**
 * A request about one order: its index under "o" and the promised wait time under "w".
 */
abstract class AbstractPacketTakeOrder(
	val orderIdx: Int,
	val waitTime: Byte
) : AbstractPacketUniversal() {

	override fun writeUniversalInternal(out_: MapDataWrapper) {
		out_.putInt("o", orderIdx)
		out_.putInt("w", waitTime.toInt())
	}
}
