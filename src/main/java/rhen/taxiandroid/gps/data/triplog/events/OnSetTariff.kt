/*
 * Trip log event that records the TaxometrTariff that applies from ts onward.
 */
package rhen.taxiandroid.gps.data.triplog.events

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import rhen.taxiandroid.protocol.tariff.TaxometrTariff

@JsonIgnoreProperties(ignoreUnknown = true)
class OnSetTariff(
    val ts: Long,
    val tariff: TaxometrTariff
) : TripEvents()
