/*
 * Holds an order's chat messages and moves them through a map as a count under "countMsg", plus
 * one record per index that ClientChatMessageRecord reads and writes.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.DataInputStream

/**
 * Сообщения чата с клиентом по текущему заказу. The app also keeps it as JSON in its settings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class PacketListClientChatMessagesResponse(val messages: List<ClientChatMessageRecord>) : AbstractPacketUniversal() {

	companion object {
		fun of(din: DataInputStream): PacketListClientChatMessagesResponse {
			val map = getMapDataWrapper(din)
			val messages = mutableListOf<ClientChatMessageRecord>()
			// Indexes run from 0 to count-1, and an absent count gives an empty list.
			for (i in 0 until map.getInt("countMsg", 0)) {
				messages.add(ClientChatMessageRecord.read(map, i))
			}
			return PacketListClientChatMessagesResponse(messages)
		}
	}

	override fun writeUniversalInternal(out_: MapDataWrapper) {
		out_.putInt("countMsg", messages.size)
		// This uses the same 0-based indexes as the reader.
		messages.forEachIndexed { i, record -> ClientChatMessageRecord.write(out_, i, record) }
	}
}
