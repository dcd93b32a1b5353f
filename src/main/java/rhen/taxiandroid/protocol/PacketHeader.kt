/*
 * Writes and reads the fixed nine bytes before each packet body: one magic byte, then two
 * big-endian ints, read back in the same order.
 */
package rhen.taxiandroid.protocol

import java.io.DataInput
import java.io.DataOutputStream
import java.io.IOException

/**
 * Starts every packet on the wire: the magic byte, the packet type and the body length in bytes.
 */
class PacketHeader(val packetType: Int, val bodyLength: Int) {

	@Throws(IOException::class)
	fun writeToStream(out_: DataOutputStream) {
		out_.writeByte(Packet.PACKETMAGICK.toInt())
		out_.writeInt(packetType)
		out_.writeInt(bodyLength)
	}

	override fun toString(): String = "PacketHeader [type=$packetType, length=$bodyLength]"

	companion object {
		@Throws(IOException::class)
		fun read(in_: DataInput): PacketHeader {
			val magic = in_.readByte()
			// A wrong first byte means the stream is not positioned at a header, so reading stops
			// instead of taking the later bytes as a type and a length.
			if (magic != Packet.PACKETMAGICK) throw IOException("Bad packet magic $magic")
			val packetType = in_.readInt()
			val bodyLength = in_.readInt()
			if (bodyLength < 0) throw IOException("Bad packet length $bodyLength")
			return PacketHeader(packetType, bodyLength)
		}
	}
}
