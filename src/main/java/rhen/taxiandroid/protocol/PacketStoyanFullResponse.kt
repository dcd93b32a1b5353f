/*
 * Carries the full stoyan state in one map. The map holds the scalar fields, then a counted list
 * of stoyans whose orders share one running index, then two counted district lists keyed with "n"
 * and "p" suffixes. writeUniversalInternal and of must walk the lists in the same order and with
 * the same numbering, because every key is built from a counter.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * Состояние стоянок: список стоянок, отметка водителя на стоянке и его очередь на ней, расстояния
 * до ближайших свободных заказов и число предварительных заказов по районам.
 */
class PacketStoyanFullResponse(
    val stoyanList: MutableList<StoyanRecord>,
    val isCheckedOnStoyan: Boolean,
    val currentStoyanId: Int,
    val currentStoyanPosition: Int,
    val nearestOrderDistanceList: MutableList<FreeNearstOrderDistanceRecord>,
    val predvarOrderCountList: MutableList<PredvarOrderCountRecord>,
    val freeOrderCount: Int
) : AbstractPacketUniversal() {

    override fun toString(): String {
        return "PacketStoyanFullResponse [checked=$isCheckedOnStoyan, currentStoyanId=$currentStoyanId, " +
            "currentStoyanPosition=$currentStoyanPosition, freeOrderCount=$freeOrderCount, stoyanList=$stoyanList]"
    }

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putBool(CHECKED, isCheckedOnStoyan)
        out_.putInt(CURRENT_STOYAN_ID, currentStoyanId)
        out_.putInt(CURRENT_STOYAN_POSITION, currentStoyanPosition)
        out_.putInt(FREE_ORDER_COUNT, freeOrderCount)
        out_.putInt(STOYAN_CNT, stoyanList.size)
        // Each write returns the index after its own orders, so stoyans with 2 and 3 orders use
        // order indexes 0-1 and 2-4.
        var firstOrder = 0
        for (i in stoyanList.indices) {
            firstOrder = StoyanRecord.write(out_, i, firstOrder, stoyanList[i])
        }
        // The two district lists use "n" and "p" in their suffixes, because both records write
        // DISTRICT_IDX_<j>.
        out_.putInt(NEAREST_CNT, nearestOrderDistanceList.size)
        // Suffixes count from 1, so the record at list index 0 is stored under n1, giving keys
        // such as DISTRICT_IDX_n1.
        for (i in 1..nearestOrderDistanceList.size) {
            FreeNearstOrderDistanceRecord.writeUniversalInternal(out_, "n$i", nearestOrderDistanceList[i - 1])
        }
        out_.putInt(PREDVAR_CNT, predvarOrderCountList.size)
        for (i in 1..predvarOrderCountList.size) {
            PredvarOrderCountRecord.writeUniversalInternal(out_, "p$i", predvarOrderCountList[i - 1])
        }
    }

    companion object {
        private const val CHECKED = "ch"
        private const val CURRENT_STOYAN_ID = "sid"
        private const val CURRENT_STOYAN_POSITION = "spos"
        private const val FREE_ORDER_COUNT = "freecnt"
        private const val STOYAN_CNT = "stcnt"
        private const val NEAREST_CNT = "nearcnt"
        private const val PREDVAR_CNT = "predvarcnt"

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketStoyanFullResponse {
            val map = getMapDataWrapper(in_)
            val stoyanList = ArrayList<StoyanRecord>()
            var firstOrder = 0
            // Stoyans must be read in the order they were written, because reading one out of turn
            // would hand it another stoyan's orders.
            for (i in 0 until map.getInt(STOYAN_CNT, 0)) {
                val stoyan = StoyanRecord.read(map, i, firstOrder)
                // This adds the number of orders actually read, which comes from st_ordcnt, not
                // from orderCount.
                firstOrder += stoyan.orders.size
                stoyanList.add(stoyan)
            }
            val nearestList = ArrayList<FreeNearstOrderDistanceRecord>()
            // A count of 0, or an absent count, gives the empty range 1..0.
            for (i in 1..map.getInt(NEAREST_CNT, 0)) {
                nearestList.add(FreeNearstOrderDistanceRecord.readUniversalInternal(map, "n$i"))
            }
            val predvarList = ArrayList<PredvarOrderCountRecord>()
            for (i in 1..map.getInt(PREDVAR_CNT, 0)) {
                predvarList.add(PredvarOrderCountRecord.readUniversalInternal(map, "p$i"))
            }
            // Absent scalars give false, stoyan id -1, position 0 and zero free orders.
            return PacketStoyanFullResponse(
                stoyanList,
                map.getBool(CHECKED, false),
                map.getInt(CURRENT_STOYAN_ID, -1),
                map.getInt(CURRENT_STOYAN_POSITION, 0),
                nearestList,
                predvarList,
                map.getInt(FREE_ORDER_COUNT, 0)
            )
        }
    }
}
