/*
 * Reads and writes a District as three map entries whose keys share the suffix "_" plus j, so
 * several districts can sit in one MapDataWrapper without clashing. The companion works on the
 * caller's map and keeps no state of its own.
 */
package rhen.taxiandroid.protocol

/**
 * Район работы.
 */
data class District(
    val idx: Int,
    val name: String,
    val isDefault: Boolean
) {
    companion object {
        private const val DISTRICT_IDX = "DISTRICT_IDX"
        private const val DISTRICT_NAME = "DISTRICT_NAME"
        private const val DISTRICT_IS_DEFAULT = "DISTRICT_IS_DEFAULT"

        /**
         * Keys are suffixed with "_" and j. Returns null when no district is stored under j.
         */
        fun readUniversalInternal(in_: MapDataWrapper, j: String): District? {
            // Only the idx key decides presence: a stored idx with no name or flag still gives a
            // District with "" and false.
            if (!in_.contains("${DISTRICT_IDX}_$j")) return null
            return District(
                in_.getInt("${DISTRICT_IDX}_$j", -1),
                in_.getString("${DISTRICT_NAME}_$j", ""),
                in_.getBool("${DISTRICT_IS_DEFAULT}_$j", false)
            )
        }

        fun writeUniversalInternal(out_: MapDataWrapper, j: String, d: District) {
            out_.putInt("${DISTRICT_IDX}_$j", d.idx)
            out_.putString("${DISTRICT_NAME}_$j", d.name)
            out_.putBool("${DISTRICT_IS_DEFAULT}_$j", d.isDefault)
        }
    }
}
