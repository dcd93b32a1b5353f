/*
 * Moves one stoyan through a map. Its own fields go under keys ending in its index, and its orders
 * go in as OrderRecords under a separate running order index that the caller carries from one
 * stoyan to the next. read and write both take the first order index; write returns the next one,
 * while the caller of read adds the order count itself.
 */
package rhen.taxiandroid.protocol

/**
 * Стоянка: число экипажей и заказов на ней, её цвет (24-битный RGB) и свободные заказы.
 * The stoyan with idx -1 holds the free orders outside any stoyan.
 */
data class StoyanRecord(
    val idx: Int,
    val name: String,
    val orderCount: Int,
    val ekipCount: Int,
    val isFinishRayon: Boolean,
    val colorRGB: Int,
    val orders: List<OrderRecord> = ArrayList()
) {
    companion object {
        /**
         * Orders of all stoyans share one numbering, so the reader passes the index of the first
         * order of this stoyan and moves past its orders.
         */
        fun read(content: MapDataWrapper, index: Int, firstOrder: Int): StoyanRecord {
            // st_ordcnt is the number of orders stored for this stoyan. st_ordercount is a
            // separate value that is read into orderCount, and the two can differ.
            val ordersCnt = content.getInt("st_ordcnt$index", 0)
            val orders = ArrayList<OrderRecord>()
            // With firstOrder 2 and ordersCnt 3 this reads orders 2, 3 and 4, and a count of 0
            // reads none.
            for (i in firstOrder until firstOrder + ordersCnt) {
                orders.add(OrderRecord.read(content, i))
            }
            return StoyanRecord(
                content.getInt("st_idx$index", 0),
                content.getString("st_name$index", ""),
                content.getInt("st_ordercount$index", 0),
                content.getInt("st_ekipcount$index", 0),
                content.getBool("st_finish$index", false),
                content.getInt("st_color$index", 0),
                orders
            )
        }

        /**
         * Returns the index after the last order written.
         */
        fun write(content: MapDataWrapper, index: Int, firstOrder: Int, sr: StoyanRecord): Int {
            content.putInt("st_idx$index", sr.idx)
            content.putString("st_name$index", sr.name)
            content.putInt("st_ordercount$index", sr.orderCount)
            content.putInt("st_ekipcount$index", sr.ekipCount)
            content.putBool("st_finish$index", sr.isFinishRayon)
            content.putInt("st_color$index", sr.colorRGB)
            content.putInt("st_ordcnt$index", sr.orders.size)
            var i = firstOrder
            for (order in sr.orders) {
                order.write(content, i)
                i++
            }
            // With firstOrder 2 and three orders, i ends at 5, which is the first order index for
            // the next stoyan.
            return i
        }
    }
}
