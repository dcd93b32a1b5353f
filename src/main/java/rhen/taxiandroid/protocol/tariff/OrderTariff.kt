/*
 * Describes an order's tariff with two alternative condition sets, a dynamic part and a fixed
 * part, and turns either one into a TaxometrTariff for the meter. Both conversions copy the same
 * index, name, rounding values, GPS flag and sounds. Only the condition list and GPS grid differ
 * between them.
 */
package rhen.taxiandroid.protocol.tariff

import java.math.BigDecimal

import rhen.taxiandroid.protocol.OrderRecord
import rhen.taxiandroid.protocol.TaxometrSounds

data class OrderTariff(
    val idx: Int,
    val name: String,
    val baseRound: BigDecimal,
    val finishRound: BigDecimal,
    val dynamicPart: TariffDynamicPart,
    val fixedPart: TariffFixedPart,
    val notCalcWithOutGps: Boolean,
    val noEstimCost: Boolean,
    val displayCostType: OrderRecord.DisplayCostRecord.Type,
    val sounds: TaxometrSounds
) {
    /**
     * startSum is passed through unchanged. noEstimCost and displayCostType stay on this object
     * and are not carried into the meter tariff.
     */
    fun toDynamicTaxometrTariff(startSum: BigDecimal): TaxometrTariff {
        return TaxometrTariff(
            idx,
            name,
            dynamicPart.tariffcondList,
            dynamicPart.gpsTariffGrid,
            baseRound,
            finishRound,
            startSum,
            notCalcWithOutGps,
            sounds
        )
    }

    fun toFixedTaxometerTariff(startSum: BigDecimal): TaxometrTariff {
        return TaxometrTariff(
            idx,
            name,
            fixedPart.tariffcondList,
            fixedPart.gpsTariffGrid,
            baseRound,
            finishRound,
            startSum,
            notCalcWithOutGps,
            sounds
        )
    }
}
