/*
 * Response carrying message history records in the universal key-value format. The count is stored
 * under countMsg, and each record is written or read by its 0-based index, so both directions must
 * number records the same way.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketListHistoryMessageResponse(val messages: List<MessageRecord>) : AbstractPacketUniversal() {

	companion object {
		fun of(din: DataInputStream): PacketListHistoryMessageResponse {
			val mapDataWrapper = AbstractPacketUniversal.getMapDataWrapper(din)
			// If countMsg is absent the default 0 applies, and an empty list results.
			val countMsg = mapDataWrapper.getInt("countMsg", 0)
			val messages = mutableListOf<MessageRecord>()
			for (i in 0 until countMsg) {
				messages.add(MessageRecord.read(mapDataWrapper, i))
			}
			return PacketListHistoryMessageResponse(messages)
		}
	}

	override fun writeUniversalInternal(out_: MapDataWrapper) {
		out_.putInt("countMsg", messages.size)
		// Starts at 0 so that the indices written here match the loop in of, which reads 0 until
		// countMsg.
		var i = 0
		messages.forEach { record->
			MessageRecord.write(out_, i, record)
			i++
		}
	}

}
