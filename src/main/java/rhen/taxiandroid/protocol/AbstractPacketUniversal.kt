/*
 * On writing, the subclass fills a map through writeUniversalInternal, and the map is then
 * serialised as an Int count followed by key and value pairs. Each string is an Int byte count
 * followed by UTF-8 bytes. getMapDataWrapper reads the same layout back, so both sides have to
 * keep the order of count, key, value.
 */
package rhen.taxiandroid.protocol

import java.io.DataInput
import java.io.DataInputStream
import java.io.DataOutput
import java.io.IOException

/**
 * A packet whose body is a map of strings: the entry count, then each key and value as a byte
 * length and UTF-8 bytes.
 */
abstract class AbstractPacketUniversal : Packet() {

	@Throws(IOException::class)
	override fun writeInternal(out_: DataOutput) {
		// LinkedHashMap keeps the order of the puts, so entries go on the wire in that order.
		// Putting the same key twice keeps only the last value.
		val map = LinkedHashMap<String, String>()
		writeUniversalInternal(MapDataWrapper(map))
		out_.writeInt(map.size)
		for ((key, value) in map) {
			writeString(out_, key)
			writeString(out_, value)
		}
	}

	/**
	 * The base version adds nothing, so a packet that does not override this writes a count of 0.
	 */
	open fun writeUniversalInternal(out_: MapDataWrapper) {
	}

	companion object {

		@Throws(IOException::class)
		fun getMapDataWrapper(in_: DataInputStream): MapDataWrapper {
			val count = in_.readInt()
			// A negative count is rejected before any allocation or loop.
			if (count < 0) throw IOException("Bad map size $count")
			val map = LinkedHashMap<String, String>()
			for (i in 0 until count) {
				val key = readString(in_)
				// If the stream repeats a key, the later value replaces the earlier one.
				map[key] = readString(in_)
			}
			return MapDataWrapper(map)
		}

		private fun writeString(out_: DataOutput, value: String) {
			val bytes = value.toByteArray(Charsets.UTF_8)
			// The length is the number of bytes, not characters: "é" has a length of 2.
			out_.writeInt(bytes.size)
			out_.write(bytes)
		}

		private fun readString(in_: DataInput): String {
			val length = in_.readInt()
			// A negative length is rejected. A stream that ends early makes readFully throw
			// EOFException.
			if (length < 0) throw IOException("Bad string length $length")
			val bytes = ByteArray(length)
			in_.readFully(bytes)
			return String(bytes, Charsets.UTF_8)
		}
	}
}
