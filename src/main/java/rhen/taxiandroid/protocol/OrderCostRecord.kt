/*
 * Stores a cost and its type in a MapDataWrapper under index-suffixed keys, so several entries
 * share one map; read restores what write stored for that index.
 */
package rhen.taxiandroid.protocol

import java.math.BigDecimal

data class OrderCostRecord(val cost: BigDecimal = BigDecimal.ZERO,
                         val orderCostType: OrderCostType = OrderCostType.UNKNOWN) {

    companion object {

        /**
         * OrderCostType.valueOf throws IllegalArgumentException if the stored type name matches no
         * constant.
         */
        fun read(content: MapDataWrapper, index: Int): OrderCostRecord = OrderCostRecord(
                cost = content.getBigDecimal("ordercost" + index, BigDecimal.ZERO),
                orderCostType = OrderCostType.valueOf(content.getString("ordercosttype" + index, OrderCostType.UNKNOWN.name))
        )

        fun write(content: MapDataWrapper, index: Int, record: OrderCostRecord) {
            content.putBigDecimal("ordercost" + index, record.cost)
            content.putString("ordercosttype" + index, record.orderCostType.name)
        }

    }
}
