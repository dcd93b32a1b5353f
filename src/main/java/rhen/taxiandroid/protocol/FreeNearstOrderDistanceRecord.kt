/*
 * Stores one district's nearest-order distance as flat string entries in a MapDataWrapper, under
 * keys ending in "_" plus the caller's index j. The district index is always written. The distance
 * is written only when it is non-null, so on read a missing distance key means null.
 */
package rhen.taxiandroid.protocol

data class FreeNearstOrderDistanceRecord(
    /**
     * Индекс района (полигона)
     */
    val idxDistrict: Int,

    /**
     * Расстояние к ближайшему заказу в этом районе (null, если не задано)
     */
    val distance: Double?
) {
    companion object {
        private const val DISTRICT_IDX = "DISTRICT_IDX"
        private const val NEAREST_ORDER_DISTANCE = "NEAREST_ORDER_DISTANCE"

        fun readUniversalInternal(
            in_: MapDataWrapper,
            j: String
        ): FreeNearstOrderDistanceRecord {
            // A missing or non-integer entry gives district 0 rather than an error.
            val idxDistrict: Int = in_.getInt(DISTRICT_IDX + "_" + j, 0)

            val distance: Double? =
                if (in_.contains("${NEAREST_ORDER_DISTANCE}_$j")) {
                    in_.getDouble("${NEAREST_ORDER_DISTANCE}_$j", 0.0)
                } else {
                    null
                }
            return FreeNearstOrderDistanceRecord(idxDistrict, distance)
        }

        fun writeUniversalInternal(
            out_: MapDataWrapper,
            j: String,
            record: FreeNearstOrderDistanceRecord?
        ) {
            // A null record writes no keys; any exception is printed and swallowed.
            if (record != null) try {
                out_.putInt("${DISTRICT_IDX}_$j", record.idxDistrict)
                if (record.distance != null) {
                    out_.putDouble("${NEAREST_ORDER_DISTANCE}_$j", record.distance)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }
}
