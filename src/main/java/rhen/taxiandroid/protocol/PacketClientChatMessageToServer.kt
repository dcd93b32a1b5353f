/*
 * Sends a chat message tied to an order, stored under the short keys "o" and "m".
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketClientChatMessageToServer(
	val orderid: Int,
	val message: String
) : AbstractPacketUniversal() {

	companion object {
		@Throws(IOException::class)
		fun of(in_: DataInputStream): PacketClientChatMessageToServer {
			val packet = getMapDataWrapper(in_)
			// Missing keys decode as order -2 and the text "error".
			val orderid = packet.getInt("o", -2)
			val message = packet.getString("m", "error")
			return PacketClientChatMessageToServer(orderid, message)
		}
	}
	
	override fun writeUniversalInternal(out_: MapDataWrapper) {
		out_.putInt("o", orderid)
		out_.putString("m", message)
	}

}
