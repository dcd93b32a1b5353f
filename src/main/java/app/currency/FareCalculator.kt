/*
 * Keeps a sound folder name and builds a new CurrencyFormatter on every calculate call; nothing is
 * cached.
 */
package app.currency

/**
 * Builds the formatter for a currency; the spoken amounts come from the sound folder it names.
 */
class FareCalculator(private val folder: String) {
    fun soundFolder(): String = folder

    fun calculate(currency: Currency): CurrencyFormatter = CurrencyFormatter(currency)
}
