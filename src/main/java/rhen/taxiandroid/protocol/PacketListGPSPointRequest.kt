/*
 * Carries a list of GPS point records in the simple packet format: writeInternal writes an int
 * count and then each record, and of reads that count and then that many records in the same
 * order.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.DataOutput

@Deprecated("Use PacketReportEkipCoordsRequest")
data class PacketListGPSPointRequest(val gpsPoints: List<GPSPointRecord>) : AbstractPacketSimple() {
	companion object {
		fun of(din: DataInputStream) : PacketListGPSPointRequest {
			val gpsPointsSize = din.readInt()
			val gpsPoints = mutableListOf<GPSPointRecord>()
			// A count of zero or below gives an empty range, so an empty list is returned.
			for (i in 0 until gpsPointsSize) {
				gpsPoints.add(GPSPointRecord.read(din))
			}
			return PacketListGPSPointRequest(gpsPoints)
		}
	}

	override fun writeInternal(dout: DataOutput) {
		dout.writeInt(gpsPoints.size)
		gpsPoints.forEach { GPSPointRecord.write(dout, it) }
	}
}
