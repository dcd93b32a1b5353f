/*
 * A request with no fields: of calls getMapDataWrapper on the stream, ignores what it returns and
 * builds an empty request.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

class PacketListReservationOrderRequest : AbstractPacketUniversal() {

	companion object {
		fun of(din: DataInputStream) : PacketListReservationOrderRequest {
			AbstractPacketUniversal.getMapDataWrapper(din)
			return PacketListReservationOrderRequest()
		}
	}

	override fun toString() = "PacketListReservationOrderRequest []"
}
