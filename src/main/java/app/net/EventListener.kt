/*
 * Callbacks for a Connection reader: one per received packet, or onError when reading fails.
 */
package app.net

import rhen.taxiandroid.protocol.Packet

/**
 * Receives what a Connection reads: each packet, or the error that ended the reading.
 */
interface EventListener {
    fun onPacketReceived(packet: Packet)

    fun onError(message: String, e: Exception)
}
