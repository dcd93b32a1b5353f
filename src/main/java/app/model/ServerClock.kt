/*
 * now returns the device's current time, with no server offset.
 */
package app.model

import java.util.Date

/**
 * The time that trips and orders are measured against.
 */
object ServerClock {
    fun now(): Date = Date()
}
