/*
 * Turns a Date into its epoch-millisecond count as decimal text, and parses such text back into a
 * Date.
 */
package rhen.taxiandroid.protocol

import java.util.Date

/**@brief дата-время в миллисекундах и обратно*/
object MyDateTime {

    private fun fillStrZero(number: Int): String {
        val src = "" + number
        return if (src.length == 1) "0$src" else src
    }

    fun parseDateToString(datetime: Date): String {
        return datetime.time.toString()
    }

    fun parseToDate(dateAsString: String): Date {
        // Non-numeric text throws NumberFormatException.
        return Date(java.lang.Long.parseLong(dateAsString))
    }

}
