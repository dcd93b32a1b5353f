/*
 * Holds one GPS point and serializes it in binary through DataOutput and DataInput, 8+8+8+4 = 28
 * bytes per point. Because equals and hashCode skip gpsTime, a point that is written and read back
 * compares equal to the original, even though its gpsTime comes back as 0.
 */
package rhen.taxiandroid.protocol

import java.io.DataInput
import java.io.DataOutput
import java.io.IOException

@Deprecated("Класс из протокола не должен использоваться во внутренней логике")
data class GPSPointRecord(
    val deviceTime: Long,
    val longitude: Double,
    val latitude: Double,
    val speed: Float,
    val gpsTime: Long,
) {

    /**
     * gpsTime is not compared, nor hashed. The stream format never carries it, so read always
     * returns 0 there.
     */
    override fun equals(other: Any?): Boolean {
        if (other is GPSPointRecord) {
            if (deviceTime == other.deviceTime
                && longitude == other.longitude
                && latitude == other.latitude
                && speed == other.speed
            ) {
                return true
            }
        }
        return false
    }

    override fun hashCode(): Int {
        // Hashes the same four fields that equals compares, with the usual multiplier 31, so equal
        // points always get equal hashes.
        var result = deviceTime.hashCode()
        result = 31 * result + longitude.hashCode()
        result = 31 * result + latitude.hashCode()
        result = 31 * result + speed.hashCode()
        return result
    }

    companion object {
        @Throws(IOException::class)
        fun read(in_: DataInput): GPSPointRecord {
            // The read order must mirror write below: deviceTime, longitude, latitude, speed.
            // Swapping any pair shifts every later field and misreads it.
            val deviceTime = in_.readLong()
            val longitude = in_.readDouble()
            val latitude = in_.readDouble()
            val speed = in_.readFloat()
            return GPSPointRecord(deviceTime, longitude, latitude, speed, 0L)
        }

        @Throws(IOException::class)
        fun write(out: DataOutput, point: GPSPointRecord) {
            out.writeLong(point.deviceTime)
            out.writeDouble(point.longitude)
            out.writeDouble(point.latitude)
            // gpsTime is deliberately not written, so the record ends after the 4-byte speed.
            out.writeFloat(point.speed)
        }
    }
}
