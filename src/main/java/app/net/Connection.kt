/*
 * Defines the transport contract. `connect` and `send` may throw `IOException` and `close`
 * declares none. Subclasses report packets and errors through the shared `eventListener`.
 */
package app.net

import rhen.taxiandroid.protocol.Packet
import java.io.IOException

abstract class Connection(protected val eventListener: EventListener) {
    @Throws(IOException::class)
    abstract fun connect()

    abstract fun close()

    @Throws(IOException::class)
    abstract fun send(packet: Packet)
}
