/*
 * Gives typed get and put access over a string-to-string map that it wraps without copying, so
 * every put lands directly in the caller's map. Each put stores a text form that the matching get
 * parses back. Booleans are stored as "1"/"0", dates as epoch milliseconds, and a null string or
 * date as "". Every getter returns the caller's default when the key is missing or its text does
 * not parse.
 */
package rhen.taxiandroid.protocol

import java.math.BigDecimal
import java.math.BigInteger
import java.util.Date

class MapDataWrapper(
    private val map: MutableMap<String, String>
) {

    private fun getValueOrNull(key: String): String? {
        return map[key]
    }

    /**
     * Returns true even for "" entries written for null strings or dates.
     */
    fun contains(key: String): Boolean =
        map.containsKey(key)

    fun getBigDecimal(key: String, defaultValue: BigDecimal): BigDecimal =
        getValueOrNull(key)?.toBigDecimalOrNull() ?: defaultValue

    fun getBigInteger(key: String, defaultValue: BigInteger): BigInteger =
        getValueOrNull(key)?.toBigIntegerOrNull() ?: defaultValue

    fun getBool(key: String, defaultValue: Boolean): Boolean {
        // Only the exact text "1" is true; "0", "true" or any other present text gives false
        // rather than the default.
        return (getValueOrNull(key) ?: return defaultValue) == "1"
    }

    fun getDateTime(key: String, defaultValue: Date): Date {
        val value = getValueOrNull(key)
        // An empty value, which putDateTime writes for null, gives the default, as does
        // non-numeric text; "1000" gives a Date 1000 ms after the epoch.
        return if (value.isNullOrEmpty()) defaultValue
        else Date(
            value.toLongOrNull() ?: return defaultValue
        )
    }

    fun getDateTimeOrNull(key: String): Date? {
        getValueOrNull(key)?.let { value ->
            if (value.isNotEmpty()) {
                // This inner return exits the whole function, so unparsable text gives null, the
                // same as a missing key.
                return Date(value.toLongOrNull() ?: return null)
            }
        }
        return null
    }

    fun getDouble(key: String, defaultValue: Double): Double =
        getValueOrNull(key)?.toDoubleOrNull() ?: defaultValue

    fun getInt(key: String, defaultValue: Int): Int =
        getValueOrNull(key)?.toIntOrNull() ?: defaultValue

    fun getLong(key: String, defaultValue: Long): Long =
        getValueOrNull(key)?.toLongOrNull() ?: defaultValue

    fun getString(key: String, defaultValue: String): String =
        getValueOrNull(key) ?: defaultValue

    fun putBigDecimal(key: String, value: BigDecimal) {
        // toPlainString avoids exponent notation, so 1E+3 is stored as "1000", which getBigDecimal
        // parses back.
        map[key] = value.toPlainString()
    }

    fun putBigInteger(key: String, value: BigInteger) {
        map[key] = value.toString()
    }

    fun putBool(key: String, value: Boolean) {
        map[key] = if (value) "1" else "0"
    }

    fun putDateTime(key: String, value: Date?) {
        // A null date is stored as "", so getDateTime later returns its default and
        // getDateTimeOrNull returns null.
        map[key] = if (value != null) value.time.toString() else ""
    }

    fun putDouble(key: String, value: Double) {
        map[key] = value.toString()
    }

    fun putInt(key: String, value: Int) {
        map[key] = value.toString()
    }

    fun putLong(key: String, value: Long) {
        map[key] = value.toString()
    }

    fun putString(key: String, value: String?) {
        // A null value reads back as "" from getString, not as the default, because the key now
        // exists.
        map[key] = value ?: ""
    }

    override fun toString(): String {
        return map.toString()
    }
}
