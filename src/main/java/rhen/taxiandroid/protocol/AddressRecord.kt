/*
 * The list is turned into JSON with Jackson and passed through an ICoder, and parseFromStr
 * reverses this. An empty list becomes "", and "" reads back as an empty list, so the round trip
 * holds for empty lists. Missing coordinates or accuracy fall back to the constructor defaults.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

/**
 * Адрес заказа. accuracy is the radius in metres, 0 when unknown.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class AddressRecord(
    val name: String,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val accuracy: Int = 0
) {
    /**
     * encode and decode have to be inverses for packToStr output to be readable by parseFromStr.
     */
    interface ICoder {
        fun encode(in_: String): String
        fun decode(in_: String): String
    }

    companion object {
        /**
         * The Kotlin module lets Jackson call the data class constructor, so a JSON entry without
         * latitude gets 0.0.
         */
        private val objectMapper: ObjectMapper = ObjectMapper().registerModule(KotlinModule())

        /**
         * The list travels as one JSON string passed through the coder. An empty or unreadable
         * string gives an empty list.
         */
        fun parseFromStr(str: String, coder: ICoder): List<AddressRecord> {
            // An empty string returns at once, without calling the coder.
            if (str.isEmpty()) return ArrayList()
            return try {
                objectMapper.readValue(coder.decode(str), Array<AddressRecord>::class.java).toList()
            } catch (ex: Exception) {
                // Every failure, whether in decode or in JSON parsing, is only printed and gives
                // an empty list.
                ex.printStackTrace()
                ArrayList()
            }
        }

        fun packToStr(list: List<AddressRecord>, coder: ICoder): String {
            if (list.isEmpty()) return ""
            return coder.encode(objectMapper.writeValueAsString(list))
        }
    }
}
