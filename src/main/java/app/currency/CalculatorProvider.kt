/*
 * One FareCalculator, built when the object is first used; provide always returns that same
 * instance.
 */
package app.currency

/**
 * The app's one FareCalculator: Russian number sounds from the "ru" sound folder.
 */
object CalculatorProvider {
    private val calculator = FareCalculator("ru")

    fun provide(): FareCalculator = calculator
}
