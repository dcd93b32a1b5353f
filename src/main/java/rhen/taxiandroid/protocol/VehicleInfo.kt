/*
 * Stores one vehicle's index and name as two flat map entries whose keys end in its position, so
 * index 2 uses vh_idx2 and vh_name2.
 */
package rhen.taxiandroid.protocol

data class VehicleInfo (val idx: Int, val name: String) {
    companion object {
        fun read(content: MapDataWrapper, index: Int): VehicleInfo {
            return VehicleInfo(
                content.getInt("vh_idx${index}", 0),
                content.getString("vh_name${index}", "")
            )
        }

        fun write(content: MapDataWrapper, index: Int, vi: VehicleInfo) {
            content.putInt("vh_idx${index}", vi.idx)
            content.putString("vh_name${index}", vi.name)
        }
    }
}
