/*
 * Asks for the chat messages of one order, whose id is sent as the int under "o".
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketListClientChatMessagesRequest(val orderId: Int) : AbstractPacketUniversal() {

	companion object {
		fun of(din: DataInputStream): PacketListClientChatMessagesRequest {
			val map = getMapDataWrapper(din)
			// An absent "o" reads as -2.
			return PacketListClientChatMessagesRequest(map.getInt("o", -2))
		}
	}

	override fun writeUniversalInternal(out_: MapDataWrapper) {
		out_.putInt("o", orderId)
	}
}
