/*
 * Carries a client event or command name together with an order id, and converts it to and from
 * the universal key/value packet form. The companion's of reads the map from the stream and pulls
 * out event and orderid. writeUniversalInternal puts the same two keys back, so both sides must
 * keep the key names in step.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketClientEventRequest(
    val event: String,
    val orderid: Int
) : AbstractPacketUniversal() {

    /**
     * These constants are plain strings that can be placed in event. Neither of nor
     * writeUniversalInternal checks event against them, so any string read from the stream is
     * accepted.
     */
    companion object {
        const val EVENT_TAXSTART = "event_TaxStart"
        const val EVENT_TAXSTARTWAIT = "event_TaxStartWait"
        const val EVENT_TAXSTOP = "event_TaxStop"
        const val DO_EXIT = "do_Exit"
        const val DO_CHECKBLOCK = "do_CheckBlock"
        const val EVENT_ARRIVED = "event_Arrived"

        @Throws(IOException::class)
        fun of(`in`: DataInputStream): PacketClientEventRequest {
            val map = getMapDataWrapper(`in`)

            val event = map.getString("event", "")
            val orderid = map.getInt("orderid", 0)
            return PacketClientEventRequest(
                event = event,
                orderid = orderid
            )
        }

        const val DO_PREDVARCONFIRM = "do_PredvarConfirm"
        const val DO_PREDVARCANCEL = "do_PredvarCancel"
        const val DO_ORDERCONFIRM = "do_OrderConfirm"
        const val DO_ORDERRESTORE = "do_OrderRestore"

        const val DO_ORDERTAKE = "do_OrderTake"
        const val DO_PREDVARSUCCESS = "do_PredvarSuccess"
        const val DO_ORDERCANCEL = "do_OrderCancel"

        const val DO_PREDVARCONFIRMTAX = "do_PredvarConfirmTax"
        const val DO_PREDVARCANCELTAX = "do_PredvarCancelTax"
        const val DO_ORDERCONFIRMSEND = "do_OrderConfirmSend"
        const val DO_PREDVARSUCCESSTAX = "do_PredvarSuccessTax"
        const val DO_ORDERCONFIRMDELIVERED = "do_OrderConfirmDelivered"
    }

    override fun writeUniversalInternal(out: MapDataWrapper) {
        out.putString("event", event)
        out.putInt("orderid", orderid);
    }
}
