/*
 * Base for the wire packets. writeToStream serializes the subclass body through writeInternal,
 * then prefixes a header built from the packet type and the body length; subclasses supply only
 * writeInternal.
 */
package rhen.taxiandroid.protocol

import java.io.ByteArrayOutputStream
import java.io.DataInput
import java.io.DataOutput
import java.io.DataOutputStream
import java.io.IOException

abstract class Packet {

	fun readFromStream(in_: DataInput) {}

	@Throws(IOException::class)
	fun writeToStream(out_: DataOutput) {
		// The body is buffered first because the header needs its byte size, so a 12-byte body
		// yields a header with length 12 followed by those 12 bytes.
		val objectBuffer = ByteArrayOutputStream()
		objectBuffer.use {
			writeInternal(DataOutputStream(objectBuffer))
			val packetType = PacketFabric.getPacketType(this)
			val packetHeader = PacketHeader(packetType, objectBuffer.size())
			val msgBuffer = ByteArrayOutputStream()
			msgBuffer.use {
				packetHeader.writeToStream(DataOutputStream(msgBuffer))
				msgBuffer.write(objectBuffer.toByteArray())
				out_.write(msgBuffer.toByteArray())
			}
		}
	}

	@Throws(IOException::class)
	protected abstract fun writeInternal(out_: DataOutput)

	override fun toString(): String {
		return "Packet []"
	}

	companion object {
		const val PACKETMAGICK = 0x7B.toByte()
	}
}
