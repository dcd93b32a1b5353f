/*
 * Pairs a district index with an order count and stores the pair in a shared key-value map under
 * two keys ending in "_" plus the index string j.
 */
package rhen.taxiandroid.protocol

class PredvarOrderCountRecord
(
    val idxDistrict: Int,
    val count: Int
) {

    companion object {
        private val DISTRICT_IDX = "DISTRICT_IDX"
        private val PREDVAR_ORDER_COUNT = "PREDVAR_ORDER_COUNT"

        fun readUniversalInternal(in_: MapDataWrapper, j: String): PredvarOrderCountRecord {
            // Missing keys read as 0, so an absent record comes back as district 0 with count 0.
            val idxDistrict = in_.getInt(DISTRICT_IDX + "_" + j, 0)
            val cnt = in_.getInt(PREDVAR_ORDER_COUNT + "_" + j, 0)
            return PredvarOrderCountRecord(idxDistrict, cnt)
        }

        fun writeUniversalInternal(out_: MapDataWrapper, j: String, record: PredvarOrderCountRecord?) {
            // A null record writes nothing, leaving its keys absent for the reader.
            if (record != null) {
                try {
                    out_.putInt(DISTRICT_IDX + "_" + j, record.idxDistrict)
                    out_.putInt(PREDVAR_ORDER_COUNT + "_" + j, record.count)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }
}
