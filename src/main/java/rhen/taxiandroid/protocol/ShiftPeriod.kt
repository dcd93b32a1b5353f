/*
 * Stores a shift as two date-time entries under fixed keys, and reads it back only when both
 * entries exist.
 */
package rhen.taxiandroid.protocol

import java.util.Date

/**
 * Время начала и окончания смены.
 */
data class ShiftPeriod(val start: Date, val end: Date) {

    fun write(out_: MapDataWrapper) {
        out_.putDateTime(SHIFT_START, start)
        out_.putDateTime(SHIFT_END, end)
    }

    companion object {
        private const val SHIFT_START = "shiftStart"
        private const val SHIFT_END = "shiftEnd"

        /**
         * Null unless both ends of the shift are present.
         */
        fun read(in_: MapDataWrapper): ShiftPeriod? {
            val start = in_.getDateTimeOrNull(SHIFT_START) ?: return null
            // A start with no end also gives null, so a half-written shift is never returned.
            val end = in_.getDateTimeOrNull(SHIFT_END) ?: return null
            return ShiftPeriod(start, end)
        }
    }
}
