/*
 * Holds the tariff the taxometer runs on and saves it as JSON text in a MapDataWrapper. Reading
 * and writing both use the key TARIFF_DATA followed by "_" and j, so a tariff round-trips only
 * when both calls pass the same j.
 */
package rhen.taxiandroid.protocol.tariff

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import java.io.Serializable
import java.math.BigDecimal

import rhen.taxiandroid.protocol.GpsTariffGrid
import rhen.taxiandroid.protocol.MapDataWrapper
import rhen.taxiandroid.protocol.TariffCond
import rhen.taxiandroid.protocol.TaxometrSounds
import rhen.taxiandroid.protocol.getNullGpsTariffGrid
import rhen.taxiandroid.protocol.getNullTaxometerSounds

/**
 * Unknown JSON fields are skipped. When the grid, start sum or sounds are absent, they fall back
 * to the defaults below.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class TaxometrTariff(
    val idx: Int,
    val name: String,
    val tariffcondList: List<TariffCond>,
    val gpsTariffGrid: GpsTariffGrid = getNullGpsTariffGrid(),
    val baseRound: BigDecimal,
    val finishRound: BigDecimal,
    val startSum: BigDecimal = BigDecimal.ZERO,
    val notCalcWithOutGps: Boolean,
    val taxometrSounds: TaxometrSounds = getNullTaxometerSounds()
) : Serializable {
    companion object {
        private val TARIFF_DATA = "TARIFF_DATA"
        val objectMapper: ObjectMapper = ObjectMapper().registerModule(KotlinModule())

        fun readUniversalInternal(in_: MapDataWrapper, j: String): TaxometrTariff? {
            var result: TaxometrTariff? = null
            try {
                val tariffData: String = in_.getString(TARIFF_DATA + "_" + j, "")
                // An entry read as empty gives null without any parsing, and a parse failure is
                // printed and also gives null.
                if (tariffData != "") {
                    result = objectMapper.readValue(tariffData, TaxometrTariff::class.java)
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
            return result
        }

        fun writeUniversalInternal(out_: MapDataWrapper, j: String, tariff: TaxometrTariff?) {
            // A null tariff writes nothing, so an earlier value under that key stays in place.
            // Write errors are printed and swallowed.
            if (tariff != null) {
                try {
                    val tariffData: String = objectMapper.writeValueAsString(tariff)
                    out_.putString(TARIFF_DATA + "_" + j, tariffData)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            }
        }
    }
}
