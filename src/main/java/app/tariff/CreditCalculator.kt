package app.tariff

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

class CreditCalculator {

    /**
     * Вычисляет скидку по кредиту.
     *
     * @param cost              сумма выплат по тарифу
     * @param maxcredit         максимальная сумма скидки
     * @param maxcredit_percent  процент скидки
     * @param baseSumRound      финальное округление суммы
     * @return стоимость поездки с учётом кредита
     */
    fun applyCredit(
        cost: BigDecimal,
        maxcredit: BigDecimal,
        maxcredit_percent: BigDecimal,
        baseSumRound: BigDecimal
    ): BigDecimal {
        val isMaxCreditDefined = maxcredit.compareTo(BigDecimal.ZERO) != 0
        val isCreditPercentDefined = maxcredit_percent.compareTo(BigDecimal.ZERO) != 0

        // When both limits are zero, the cost is returned unchanged.
        if (!isMaxCreditDefined && !isCreditPercentDefined) return cost

        var adjustedMaxCredit = maxcredit
        if (isCreditPercentDefined) {
            // For example, cost 250, percent 10 and step 10 give 10 * (2500 / 1000) = 25.
            adjustedMaxCredit =
                baseSumRound.multiply((cost.multiply(maxcredit_percent)).divide(HUNDRED.multiply(baseSumRound), MathContext.DECIMAL128))
            if (isMaxCreditDefined) {
                // When both limits are set, the smaller one wins.
                adjustedMaxCredit = adjustedMaxCredit.min(maxcredit)
            }
        }

        var moneyBack = BigDecimal.ZERO
        // A credit larger than the cost leaves zero.
        if (cost >= adjustedMaxCredit) {
            moneyBack = cost.subtract(adjustedMaxCredit)
            // The result is rounded half up to a multiple of baseSumRound, so 225 with step 10
            // becomes 230.
            moneyBack = baseSumRound.multiply(moneyBack.divide(baseSumRound, 0, RoundingMode.HALF_UP))
        }
        return moneyBack
    }

    companion object CreditCalculatorCompanion {
        private val HUNDRED = BigDecimal(100)
    }
}
