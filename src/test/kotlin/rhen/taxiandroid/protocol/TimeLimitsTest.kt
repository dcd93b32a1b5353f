package rhen.taxiandroid.protocol

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar
import java.util.Date

class TimeLimitsTest {

    private fun at(hour: Int, minute: Int): Date =
        Calendar.getInstance().apply { set(2026, 0, 10, hour, minute, 0) }.time

    @Test
    fun intervalsOfTheDayAndOverMidnight() {
        val limits = TimeLimits(listOf(
            TimeLimits.TimeInterval(7 * 60, 9 * 60),
            TimeLimits.TimeInterval(22 * 60, 6 * 60)
        ))
        assertEquals(
            listOf(false, true, false, true, true, false),
            listOf(at(6, 59), at(7, 0), at(9, 0), at(23, 30), at(5, 59), at(6, 0)).map { limits.getIsBetween(it) }
        )
    }
}
