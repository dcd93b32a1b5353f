/*
 * Response holding reservation orders. of reads countOrd from the universal map data, defaulting
 * to 0, then that many OrderRecord entries by 0-based index, and hands the list to
 * AbstractPacketListOrders.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

class PacketListReservationOrderResponse(orders: List<OrderRecord>  = ArrayList()) : AbstractPacketListOrders(orders) {

	companion object {
		fun of(din: DataInputStream): PacketListReservationOrderResponse {
			val mapDataWrapper = AbstractPacketUniversal.getMapDataWrapper(din)
			val countOrd = mapDataWrapper.getInt("countOrd", 0)
			val orders = mutableListOf<OrderRecord>()
			for (i in 0 until countOrd) {
				orders.add(OrderRecord.read(mapDataWrapper, i))
			}
			return PacketListReservationOrderResponse(orders)
		}
	}

	override fun toString() = "PacketListReservationOrderResponse [orders=$orders]"

}
