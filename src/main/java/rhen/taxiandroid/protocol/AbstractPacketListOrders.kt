/*
 * Order i writes its own fields keyed by i. An empty list writes only "countOrd" set to 0.
 */
package rhen.taxiandroid.protocol

/**
 * A list of orders: the count under "countOrd", then each order under its index from 0.
 */
abstract class AbstractPacketListOrders(val orders: List<OrderRecord>) : AbstractPacketUniversal() {

	override fun writeUniversalInternal(out_: MapDataWrapper) {
		out_.putInt("countOrd", orders.size)
		orders.forEachIndexed { i, order -> order.write(out_, i) }
	}
}
