/*
 * Flattens messages into a MapDataWrapper and back, one record per index. read and write share one
 * key scheme: each field name with the index appended, so record 3's title sits under "title3".
 * Several records can share one wrapper as long as their indices differ.
 */
package rhen.taxiandroid.protocol

import java.util.Date

data class MessageRecord(
    val idx: Int,
    val msgDate: String,
    val title: String,
    val body: String,
    val date: Date,
    val senderType: Int
) {
    companion object {
        private const val PARAM_IDX = "idx"
        private const val PARAM_MSG_DATE = "msgDate"
        private const val PARAM_TITLE = "title"
        private const val PARAM_BODY = "body"
        private const val PARAM_DATE = "date"
        private const val PARAM_SENDER_TYPE = "senderType"

        val TYPE_SENDER_DISPATCHER = 1
        val TYPE_SENDER_DRIVER = 2

        /**
         * Missing keys fall back to defaults: idx -1, empty strings, the current time for date,
         * and TYPE_SENDER_DISPATCHER for senderType.
         */
        fun read(content: MapDataWrapper, index: Int): MessageRecord {
            return MessageRecord(
                content.getInt("$PARAM_IDX$index", -1),
                content.getString("$PARAM_MSG_DATE$index", ""),
                content.getString("$PARAM_TITLE$index", ""),
                content.getString("$PARAM_BODY$index", ""),
                content.getDateTime("$PARAM_DATE$index", Date()),
                content.getInt("$PARAM_SENDER_TYPE$index", TYPE_SENDER_DISPATCHER)
            )
        }

        /**
         * Writes all six fields under the same keys that read looks up for this index.
         */
        fun write(content: MapDataWrapper, index: Int, msg: MessageRecord) {
            content.putInt("$PARAM_IDX$index", msg.idx)
            content.putString("$PARAM_MSG_DATE$index", msg.msgDate)
            content.putString("$PARAM_TITLE$index", msg.title)
            content.putString("$PARAM_BODY$index", msg.body)
            content.putDateTime("$PARAM_DATE$index", msg.date)
            content.putInt("$PARAM_SENDER_TYPE$index", msg.senderType)
        }
    }

}
