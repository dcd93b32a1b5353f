/*
 * Holds shared java.text formatters for amounts, percents, payment types and times, plus a
 * currency formatter computed for the given currency.
 */
package app.currency

import java.text.ChoiceFormat
import java.text.DecimalFormat
import java.text.Format
import java.text.MessageFormat
import java.text.SimpleDateFormat
import java.util.TimeZone

class MoneyFormats(currency: Currency) {

    val numberFormat: Format = DecimalFormat("0.##")

    private val percentFormat: Format = MessageFormat("{0,number,0.##}%")

    /**
     * ChoiceFormat takes the last limit not above the value, so 1.5 gives the contract label and
     * any value from 2 up gives the card label.
     */
    val paymentTypeFormat: Format = ChoiceFormat("0#Наличными|1#По договору|2#Банковской картой")

    val timeFormat: Format = SimpleDateFormat("HH:mm:ss").apply {
        // With GMT, a duration of 3723000 ms prints as 01:01:03 whatever the device time zone.
        timeZone = TimeZone.getTimeZone("GMT")
    }

    val currencyFormatter: CurrencyFormatter =
        CalculatorProvider.provide().calculate(currency)

    fun getCurrencyFormatter2(): CurrencyFormatter = currencyFormatter
}
