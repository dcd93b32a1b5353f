/*
 * A request with no fields: of still calls getMapDataWrapper on the stream, ignores the result and
 * returns an empty request.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

class PacketListHistoryMessageRequest : AbstractPacketUniversal() {

	companion object {
		fun of(din: DataInputStream): PacketListHistoryMessageRequest {
			AbstractPacketUniversal.getMapDataWrapper(din)
			return PacketListHistoryMessageRequest()
		}
	}

	override fun toString() = "PacketListHistoryMessageRequest []"
}
