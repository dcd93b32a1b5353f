/*
 * Pairs a list of tariff conditions with a zone grid as the fixed part of a tariff.
 */
package rhen.taxiandroid.protocol.tariff

import rhen.taxiandroid.protocol.GpsTariffGrid
import rhen.taxiandroid.protocol.TariffCond

data class TariffFixedPart(
    val tariffcondList: List<TariffCond>,
    val gpsTariffGrid: GpsTariffGrid
)
