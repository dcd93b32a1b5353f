/*
 * Trip start event holding a timestamp and a TaxometrTariff. Waiting mode defaults to false, and
 * the deprecated coord and fixedsum default to null and zero, so JSON without them still
 * deserializes.
 */
package rhen.taxiandroid.gps.data.triplog.events

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import rhen.taxiandroid.gps.data.triplog.dto.GpsCoord
import rhen.taxiandroid.protocol.tariff.TaxometrTariff
import java.math.BigDecimal

@JsonIgnoreProperties(ignoreUnknown = true)
class OnStart(
    val ts: Long,
    val tariff: TaxometrTariff,
    val modeCalculateForWaiting : Boolean = false,
    @Deprecated("Use prepend OnGpsCoord instead")
    val coord : GpsCoord? = null,
    @Deprecated("Use tariff.startSum instead")
    val fixedsum: BigDecimal = BigDecimal.ZERO,
) : TripEvents()
