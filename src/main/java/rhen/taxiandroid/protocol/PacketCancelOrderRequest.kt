/*
 * Asks to cancel one order by id, sent as a single "orderId" key in a MapDataWrapper.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketCancelOrderRequest(
	val orderId: Int
) : AbstractPacketUniversal() {

	companion object {
		@Throws(IOException::class)
		fun of(in_: DataInputStream): PacketCancelOrderRequest {
			val packet = getMapDataWrapper(in_)
			// A missing key reads as order id 0.
			return PacketCancelOrderRequest(packet.getInt("orderId", 0))
		}
	}

	override fun writeUniversalInternal(out_: MapDataWrapper) {
		out_.putInt("orderId", orderId)
	}
}
