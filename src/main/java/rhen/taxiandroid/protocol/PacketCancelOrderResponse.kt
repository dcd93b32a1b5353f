/*
 * Decodes the server's success flag and message for a cancel request into the shared
 * simple-response shape, read from the keys "s" and "m".
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketCancelOrderResponse(isSuccessful: Boolean,
								message: String
) : AbstractPacketSimpleResponse(isSuccessful, message) {
	override fun toString(): String =
		"PacketCancelOrderResponse [message=$message, successful=$isSuccessful]"

	companion object {

		@Throws(IOException::class)
		fun of(in_: DataInputStream): PacketCancelOrderResponse{
			val packet = getMapDataWrapper(in_)
			// Missing keys give failure and a fixed fallback error text.
			val s = packet.getBool("s", false)
			val m = packet.getString("m", "APSR Ошибка")
			return PacketCancelOrderResponse(s, m)
		}
	}

}
