/*
 * Holds an expected packet class alongside a lock object, a packet and a ready flag; `isOfType`
 * compares classes exactly, with no subtype matching.
 */
package app.net

import rhen.taxiandroid.protocol.Packet

class PacketSlot(private var packetType: Class<*>) {
    val lock = Any()
    var packet: Packet? = null
    var ready: Boolean = false

    fun isOfType(packetType: Class<*>) : Boolean {
        return this.packetType == packetType
    }
}
