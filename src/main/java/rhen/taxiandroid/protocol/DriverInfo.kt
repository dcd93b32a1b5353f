/*
 * Stores a DriverInfo in a MapDataWrapper as three entries, each keyed by a prefix followed
 * directly by the index, and builds it back from them.
 */
package rhen.taxiandroid.protocol

data class DriverInfo (val idx: Int, val name: String, val isNeedPassword: Boolean) {
    companion object {
        /**
         * Absent keys give idx 0, an empty name and no password.
         */
        fun read(content: MapDataWrapper, index: Int): DriverInfo {
            return DriverInfo(
                content.getInt("dr_idx${index}", 0),
                content.getString("dr_name${index}", ""),
                content.getBool("dr_needpsw${index}", false)
            )
        }

        /**
         * The keys carry no separator, so index 3 writes dr_idx3, dr_name3 and dr_needpsw3, and
         * read must be given the same index.
         */
        fun write(content: MapDataWrapper, index: Int, di: DriverInfo) {
            content.putInt("dr_idx${index}", di.idx)
            content.putString("dr_name${index}", di.name)
            content.putBool("dr_needpsw${index}", di.isNeedPassword)
        }
    }
}
