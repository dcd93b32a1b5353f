/*
 * Tests AutoOffDetector. Waiting past the time limit, or staying away from the anchor point past
 * the distance limit, arms a countdown. In the time case, onAutoOff fires once the countdown runs
 * out and the state returns to NONE.
 */
package app.autooff

import org.junit.Assert.assertEquals
import org.junit.Test

class AutoOffDetectorTest {
    @Test
    fun waitingEndsAfterTheTimeLimitAndTheCountdown() {
        var fired = 0
        val d = AutoOffDetector(onAutoOff = { fired++ })
        // The limit is in seconds: with millisecond ticks it is crossed only after 60 000 ms.
        d.setTimeLimit(60)
        d.onTick(0)                 // inactive: ignored
        d.enable()
        d.onTick(1_000)             // clock starts
        d.onTick(61_000)            // exactly the limit: not yet
        assertEquals(AutoOffDetector.StopReason.NONE, d.state)
        d.onTick(61_001)
        assertEquals(AutoOffDetector.StopReason.TIME, d.state)
        // 10 s after arming at 61 001, 15 s remain, so the countdown is 25 s long.
        d.onTick(71_001)
        assertEquals(15, d.remainingSeconds)
        d.onTick(86_001)            // 25 s after arming
        assertEquals(1, fired)
        assertEquals(AutoOffDetector.StopReason.NONE, d.state)
    }

    @Test
    fun movingAwayFromTheAnchorForMoreThan15sArms() {
        val d = AutoOffDetector(onAutoOff = {})
        d.setDistanceLimit(100)
        d.enable()
        d.onLocation(55.0, 37.0, 0)          // anchor
        d.onLocation(55.002, 37.0, 1_000)    // ~222 m away
        // Returning to the anchor resets the away clock, so leaving again at 11 000 starts a new
        // 15 s.
        d.onLocation(55.0, 37.0, 10_000)     // back: the 15 s clock restarts
        d.onLocation(55.002, 37.0, 11_000)
        d.onLocation(55.002, 37.0, 26_000)   // 15 s away: not more than 15 s
        assertEquals(AutoOffDetector.StopReason.NONE, d.state)
        // This is 15 001 ms after leaving at 11 000, past the strict 15 s, so the distance rule
        // arms.
        d.onLocation(55.002, 37.0, 26_001)
        assertEquals(AutoOffDetector.StopReason.DISTANCE, d.state)
    }
}
