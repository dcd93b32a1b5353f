/*
 * The stoyan id is written as the only map entry, under the key "sid".
 */
package rhen.taxiandroid.protocol

/**
 * A request about one stoyan, whose id goes under "sid".
 */
abstract class AbstractPacketForStoyanRequest(val stoyanId: Int) : AbstractPacketUniversal() {

	override fun writeUniversalInternal(out_: MapDataWrapper) {
		out_.putInt("sid", stoyanId)
	}
}
