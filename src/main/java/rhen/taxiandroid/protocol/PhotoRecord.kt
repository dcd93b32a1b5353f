/*
 * Holds one photo entry made of a hint, a three-state acceptance flag and a rejection reason. It
 * stores the entry in a shared key-value map under keys ending in "_" plus the index string j, so
 * several records can sit side by side in one map.
 */
package rhen.taxiandroid.protocol

data class PhotoRecord
(
    val hint: String
    ,val isAccepted: Boolean?
    ,val rejectionReason: String
) {

    companion object {
        private val PHOTORECORD_HINT= "photorecord_hint"
        private val PHOTORECORD_IS_ACCEPTED = "photorecord_isaccepted"
        private val PHOTORECORD_REJECTION_REASON = "photorecord_rejectionreason"

        fun readUniversalInternal(in_: MapDataWrapper, j: String): PhotoRecord {
            val photorecordHint = in_.getString(PHOTORECORD_HINT + "_" + j, "")
            val photorecordIsAccepted = in_.getInt(PHOTORECORD_IS_ACCEPTED + "_" + j, 0)

            // The stored int maps 1 to true and 2 to false; any other value, including 0 for a
            // missing key, leaves null.
            var isAccepted: Boolean? = null

            if (photorecordIsAccepted == 1)
                isAccepted = true
            else if (photorecordIsAccepted == 2)

                isAccepted = false
            val rejectionReason = in_.getString(PHOTORECORD_REJECTION_REASON + "_" + j, "")

            return PhotoRecord(photorecordHint, isAccepted, rejectionReason)
        }

        fun writeUniversalInternal(out_: MapDataWrapper, j: String, pr: PhotoRecord) {
            try {
                out_.putString(PHOTORECORD_HINT + "_" + j, pr.hint)
                // Encoding mirrors the reader: null writes 0, true writes 1 and false writes 2.
                // For example, isAccepted=false with j="3" stores 2 under
                // photorecord_isaccepted_3.
                var isAccepted = 0
                if (pr.isAccepted != null)
                    isAccepted = if (pr.isAccepted) 1 else 2
                out_.putInt(PHOTORECORD_IS_ACCEPTED + "_" + j, isAccepted)
                out_.putString(PHOTORECORD_REJECTION_REASON + "_" + j, pr.rejectionReason)
            } catch (ex: Exception) {

            }

        }
    }
}
