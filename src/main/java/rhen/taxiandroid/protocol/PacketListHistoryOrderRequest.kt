/*
 * A request with no fields: of calls getMapDataWrapper on the stream, discards the result and
 * returns a fresh instance.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

class PacketListHistoryOrderRequest : AbstractPacketUniversal() {

	companion object {
		fun of(din: DataInputStream): PacketListHistoryOrderRequest {
			AbstractPacketUniversal.getMapDataWrapper(din)
			return PacketListHistoryOrderRequest()
		}
	}

	override fun toString() = "PacketListHistoryOrderRequest []"
}
