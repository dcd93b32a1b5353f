/*
 * Rounds an amount half up to two decimals and splits it into whole major units and a minor part,
 * then either prints them or turns them into sound names. toSoundNames spells each part through
 * spell and spellBelowThousand and appends the unit's sound prefix plus the suffix from
 * pluralForm; the currency's feminine flags decide whether 1 and 2 become 1f and 2f.
 */
package app.currency

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Formats amounts of one currency: as a number, with the unit names, and as the names of the
 * sound files that speak it.
 */
class CurrencyFormatter(val currency: Currency) {
    /**
     * The "0.##" pattern with US symbols gives a dot as separator, at most two decimals and no
     * grouping, and drops trailing zeros and a bare point: 1500.00 gives "1500".
     */
    private val numberFormat = DecimalFormat("0.##", DecimalFormatSymbols(Locale.US))

    /**
     * toLong truncates the rounded value to whole units, and the remainder times 100 is the minor
     * part: 152.505 rounds to 152.51, giving 152 and 51.
     */
    private fun parts(amount: BigDecimal): Pair<Long, Int> {
        val scaled = amount.setScale(2, RoundingMode.HALF_UP)
        val major = scaled.toLong()
        val minor = scaled.subtract(BigDecimal(major)).movePointRight(2).toInt()
        return Pair(major, minor)
    }

    /** 150.5 gives "150.5". */
    fun format(amount: BigDecimal): String = numberFormat.format(amount.setScale(2, RoundingMode.HALF_UP))

    /** 150.5 gives "150 руб. 50 коп.", 150 gives "150 руб.". */
    fun formatWithCurrency(amount: BigDecimal): String {
        val (major, minor) = parts(amount)
        val text = "$major ${currency.majorName}"
        return if (minor != 0) "$text $minor ${currency.minorName}" else text
    }

    /**
     * 152.50 roubles gives 100, 50, 2, rub2, 50, kop5: number sounds by hundreds, tens and units
     * (1f/2f for feminine units), then the unit in its plural form (1, 2 or 5: рубль, рубля,
     * рублей). Thousands are spoken the same way, followed by thousand1/2/5.
     */
    fun toSoundNames(amount: BigDecimal): List<String> {
        val (major, minor) = parts(amount)
        val names = ArrayList<String>()
        names.addAll(spell(major, currency.majorFeminine))
        names.add(currency.majorSound + pluralForm(major))
        // A zero minor part is not spoken at all, while a zero major part still says 0 with the
        // plural-5 unit: 0.40 roubles gives 0, rub5, 40, kop5.
        if (minor != 0) {
            names.addAll(spell(minor.toLong(), currency.minorFeminine))
            names.add(currency.minorSound + pluralForm(minor.toLong()))
        }
        return names
    }

    /**
     * Thousands are always spelled feminine, as the word for thousand is: 2021 gives 2f,
     * thousand2, 20, 1. A round thousand adds nothing after the thousand word, since
     * spellBelowThousand returns no names for 0.
     */
    private fun spell(n: Long, feminine: Boolean): List<String> {
        if (n == 0L) return listOf("0")
        val names = ArrayList<String>()
        val thousands = n / 1000
        if (thousands > 0) {
            names.addAll(spellBelowThousand(thousands, true))
            names.add("thousand" + pluralForm(thousands))
        }
        names.addAll(spellBelowThousand(n % 1000, feminine))
        return names
    }

    /**
     * Expects 0 to 999: 315 gives 300 and 15, because 10 to 19 are single names that end the
     * spelling; 0 gives an empty list.
     */
    private fun spellBelowThousand(n: Long, feminine: Boolean): List<String> {
        val names = ArrayList<String>()
        val hundreds = n / 100 * 100
        if (hundreds > 0) names.add(hundreds.toString())
        val rest = n % 100
        if (rest in 10..19) {
            names.add(rest.toString())
            return names
        }
        val tens = rest / 10 * 10
        if (tens > 0) names.add(tens.toString())
        val units = rest % 10
        if (units > 0) names.add(if (feminine && units <= 2) "${units}f" else units.toString())
        return names
    }

    /** 1 for 1, 21, 101...; 2 for 2-4, 22-24...; 5 for the rest (5-20, 25-30...). */
    private fun pluralForm(n: Long): Int {
        // 11 to 14 are tested first, so 12 and 111 give 5 even though their last digit is 2 or 1.
        val last2 = n % 100
        val last = n % 10
        return when {
            last2 in 11..14 -> 5
            last == 1L -> 1
            last in 2..4 -> 2
            else -> 5
        }
    }
}
