/*
 * read and write use the same keys, with the field prefix and the index, so writing at index i and
 * reading at index i gives back the same message. The sender type is one of the three constants.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.util.Date

/**
 * Сообщение чата с клиентом по заказу.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class ClientChatMessageRecord(
    val id: String,
    val senderType: Int,
    val text: String,
    val date: Date
) {
    companion object {
        const val TYPE_SENDER_CLIENT = 1
        const val TYPE_SENDER_DRIVER = 2
        const val TYPE_SENDER_SYSTEM = 3

        /**
         * Keys are the field name plus the index, as in MessageRecord.
         */
        fun read(content: MapDataWrapper, index: Int): ClientChatMessageRecord {
            // A missing id or text becomes "", a missing sender counts as system, and a missing
            // date becomes the time of reading.
            return ClientChatMessageRecord(
                content.getString("chid$index", ""),
                content.getInt("chsender$index", TYPE_SENDER_SYSTEM),
                content.getString("chtext$index", ""),
                content.getDateTime("chdate$index", Date())
            )
        }

        /**
         * Writing at an index that is already used overwrites the entries already stored under
         * that index.
         */
        fun write(content: MapDataWrapper, index: Int, msg: ClientChatMessageRecord) {
            content.putString("chid$index", msg.id)
            content.putInt("chsender$index", msg.senderType)
            content.putString("chtext$index", msg.text)
            content.putDateTime("chdate$index", msg.date)
        }
    }
}
