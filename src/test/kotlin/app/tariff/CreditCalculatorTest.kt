/*
 * Checks CreditCalculator.applyCredit, which takes a credit off the fare and rounds the rest to
 * the step. The credit is a fixed maximum, a percentage of the fare, or the smaller of the two.
 */
package app.tariff

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test

class CreditCalculatorTest {
    /**
     * Integers in and out; toInt drops any fraction of the result.
     */
    private fun credit(cost: Int, max: Int, pct: Int, step: Int) =
        CreditCalculator().applyCredit(BigDecimal(cost), BigDecimal(max), BigDecimal(pct), BigDecimal(step)).toInt()

    @Test
    fun creditLimitIsTakenFromTheFareAndRoundedToTheStep() {
        assertEquals(230, credit(250, 0, 10, 10))   // 10 % = 25 -> 225 -> 230
        assertEquals(70, credit(100, 30, 0, 10))    // fixed sum
        assertEquals(235, credit(250, 15, 10, 5))   // both set: the smaller one (15) wins
        assertEquals(0, credit(20, 30, 0, 10))      // credit above the fare leaves nothing
        // A non-terminating BigDecimal division would throw ArithmeticException if done without a
        // rounding context; this call must still return 90.
        assertEquals(90, credit(100, 0, 10, 3))     // 1000 / 300 does not terminate: still 10 off
        assertEquals(BigDecimal("123.45"),          // no limits: the fare is not even rounded
            CreditCalculator().applyCredit(BigDecimal("123.45"), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.TEN))
    }
}
