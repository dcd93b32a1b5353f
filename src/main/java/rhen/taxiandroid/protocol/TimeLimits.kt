/*
 * Decides whether a moment falls in any of a tariff condition's daily intervals by turning its
 * time into minutes past midnight.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable
import java.util.Calendar
import java.util.Date

/**
 * Временные ограничения условия тарифа: интервалы времени суток в минутах от полуночи.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class TimeLimits(val timeIntList: List<TimeInterval>) : Serializable {

    /**
     * An interval whose end is before its start runs over midnight, e.g. 22:00-06:00.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class TimeInterval(val fromMinute: Int, val toMinute: Int) : Serializable {
        fun contains(minute: Int): Boolean =
            if (fromMinute <= toMinute) minute in fromMinute until toMinute
            else minute >= fromMinute || minute < toMinute
    }

    fun getIsBetween(date: Date): Boolean {
        val calendar = Calendar.getInstance()
        calendar.time = date
        // For example, 23:15 gives 23*60+15 = 1395, and seconds are dropped.
        val minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        return timeIntList.any { it.contains(minute) }
    }
}
