/*
 * Holds the metered figures of one taxi trip and saves the whole object as a JSON string in a
 * MapDataWrapper. The companion reads and writes it with Jackson and the Kotlin module. The key is
 * a fixed prefix plus a suffix the caller gives, so a read only finds data written with the same
 * suffix.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.Serializable
import java.math.BigDecimal
import java.util.Date

/**
 * Unknown JSON fields are skipped, so a read does not fail on extra keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class TripMInfo (
    val orderId: Int,
    var cost: BigDecimal,
    var distKoef: Double,
    var allDistKoef: Double,
    var idlePeriodMS: Long,
    var timeTrip: Long, // общее время поездки, мс
    val tarificator: Tarificator,
    val startTime: Date,
    var endTime: Date,
    var freeStand: Long, // Бесплатная стоянка (время??)
    val idTariffCond: Int,
    val groupcost: Int, // Групповой тариф
    var routenum: Int,
    var timemove: Long, // Время в движении, мс
    var waitPeriodMS: Long // Время в неподвижном холостом ходу, мс
) : Serializable {
    data class TripMInfoList(val list: List<TripMInfo>?) : Serializable

    /**
     * These are declared in the body, so equals, hashCode, toString and copy leave them out.
     */
    var allDist: Double = 0.0
    var dist: Double = 0.0

    companion object {
        private val TRIPMINFO_DATA = "TRIPMINFO_DATA"
        /**
         * Returns null when parsing fails, including when the key is absent and the empty default
         * is parsed.
         */
        fun readUniversalInternal(in_: MapDataWrapper, j: String): TripMInfo? {
            var res: TripMInfo? = null
            try {
                val mapper = ObjectMapper()
                mapper.registerModule(KotlinModule())
                // With j = "3" the key is TRIPMINFO_DATA_3.
                val jsonString = in_.getString(TRIPMINFO_DATA + "_" + j, "")

                res = mapper.readValue(jsonString, TripMInfo::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return res
        }

        /**
         * Errors are printed and swallowed, so the caller cannot tell whether anything was stored.
         */
        fun writeUniversalInternal(out_: MapDataWrapper, j: String, ti: TripMInfo) {
            try {
                val mapper = ObjectMapper().registerModule(KotlinModule())
                out_.putString(TRIPMINFO_DATA + "_" + j, mapper.writeValueAsString(ti))
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }
}
