/*
 * Login response in the simple packet format. writeInternal writes successful, message and
 * closedSmena, and of reads them back in that same order.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.DataOutput
import java.io.IOException

data class PacketLoginOLDResponse(val closedSmena : Boolean,
                                  val successful : Boolean,
                                  val message : String = "У Вас устаревшая версия программы. Следует установить обновленную версию. Попробуйте перезапустить программу для автоматического обновления") : AbstractPacketSimple() {

    @Throws(IOException::class)
    override fun writeInternal(dout: DataOutput) {
        dout.writeBoolean(successful)
        dout.writeUTF(message)
        dout.writeBoolean(closedSmena)
    }

    companion object {
        fun of(din: DataInputStream) : PacketLoginOLDResponse {
            val successful: Boolean = din.readBoolean()
            val message: String = din.readUTF()
            val closedSmena: Boolean = din.readBoolean()

            // The constructor takes closedSmena first, unlike the wire order, so the arguments are
            // reordered here to match the parameters.
            return PacketLoginOLDResponse(closedSmena, successful, message)
        }
    }

}
