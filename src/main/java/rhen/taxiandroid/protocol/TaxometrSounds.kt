/*
 * Names the taxometer's sounds, each of them optional, and gives an instance that uses the default
 * for all of them.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable

/**
 * Имена звуков таксометра: приветствие и звуки до и после объявления стоимости. Null means the
 * default sound.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class TaxometrSounds(
    val welcome: String? = null,
    val beforeTripCost: String? = null,
    val afterTripCost: String? = null
) : Serializable

/**
 * Every sound is null, so each one uses its default.
 */
fun getNullTaxometerSounds(): TaxometrSounds = TaxometrSounds(null, null, null)
