/*
 * Login request in the simple packet format, whose layout depends on protocolVersion. of reads the
 * fields in stream order and writeInternal writes them in the same order. Both include the
 * needOpenSmena boolean only when the version is 4 or higher. Because the version is the first
 * field, the reader knows whether the flag is present before it reaches it.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.DataOutput
import java.io.IOException

data class PacketLoginOLDRequest (val protocolVersion : Int,
                                  val pozivnoy : Int,
                                  val version : String,
                                  val password : Int = 0,
                                  val mtEvent : String,
                                  val needOpenSmena : Boolean) : AbstractPacketSimple() {

    companion object {
        @Throws(IOException::class)
        fun of(din: DataInputStream) : PacketLoginOLDRequest {
            // Must be read first because it decides whether a boolean comes before mtEvent. For
            // example, with version 3 no boolean is read and needOpenSmena becomes false.
            val protocolVersion: Int = din.readInt()

            val pozivnoy : Int = din.readInt()
            val version : String = din.readUTF()
            val password: Int = din.readInt()
            // the flag is only sent from protocol version 4 on
            val needOpenSmena : Boolean = if (protocolVersion >= 4) din.readBoolean() else false

            val mtEvent: String = din.readUTF()

            return PacketLoginOLDRequest(protocolVersion, pozivnoy, version, password, mtEvent, needOpenSmena)
        }
    }

    @Throws(IOException::class)
    override fun writeInternal(dout: DataOutput) {
        // Field order must mirror of: protocolVersion, pozivnoy, version, password, needOpenSmena
        // (from protocol version 4 on), mtEvent.
        dout.writeInt(protocolVersion)
        dout.writeInt(pozivnoy)
        dout.writeUTF(version)
        dout.writeInt(password)
        if (protocolVersion >= 4) dout.writeBoolean(needOpenSmena)
        dout.writeUTF(mtEvent)
    }
}
