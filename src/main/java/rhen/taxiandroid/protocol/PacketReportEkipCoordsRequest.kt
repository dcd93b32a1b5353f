/*
 * Reports the crew's GPS fixes. The point list is turned into JSON by Jackson and stored as one
 * string under a single map key, then parsed back from it by of. Both directions share one
 * ObjectMapper, so the property names of the data classes are the JSON names.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.DataInputStream
import java.io.IOException
import java.io.Serializable

/**
 * Отчёт о координатах экипажа. The points travel as one JSON string under "data".
 */
data class PacketReportEkipCoordsRequest(val data: PacketReportEkipCoordsRequestData) : AbstractPacketUniversal() {

    @JsonIgnoreProperties(ignoreUnknown = true)
    data class PacketReportEkipCoordsRequestData(val points: List<ReportEkipCoordGPSPointRecord>) : Serializable {

        /**
         * deviceTime is the device clock when the fix was taken, gpsTime the fix's own time (ms).
         */
        @JsonIgnoreProperties(ignoreUnknown = true)
        data class ReportEkipCoordGPSPointRecord(
            val deviceTime: Long,
            val gpsTime: Long,
            val longitude: Double,
            val latitude: Double,
            val speed: Float,
            val accuracy: Float
        ) : Serializable
    }

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        // The wrapper object is written rather than the bare list, so the JSON is an object
        // holding a "points" array.
        out_.putString(DATA, objectMapper.writeValueAsString(data))
    }

    companion object {
        private const val DATA = "data"
        /**
         * KotlinModule lets Jackson call the data-class constructors when reading.
         */
        private val objectMapper: ObjectMapper = ObjectMapper().registerModule(KotlinModule())

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketReportEkipCoordsRequest {
            val map = getMapDataWrapper(in_)
            return PacketReportEkipCoordsRequest(
                objectMapper.readValue(map.getString(DATA, ""), PacketReportEkipCoordsRequestData::class.java)
            )
        }
    }
}
