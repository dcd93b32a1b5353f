package logging

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rhen.taxiandroid.ngui.LoggedInSession
import rhen.taxiandroid.ngui.idleUntil

@RunWith(RobolectricTestRunner::class)
class LogAppenderTest {

    private fun stored(text: String): Boolean = LogDbOpenHelper(RuntimeEnvironment.getApplication()).use { db ->
        val deadline = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < deadline) {
            if (db.loadRecent(5000).any { it.message.contains(text) }) return true
            Thread.sleep(50)
        }
        false
    }

    @Test
    fun linesReachTheDatabaseOnceTheServerPrefsGiveALevel() {
        // The configurator is one per process; an earlier test's one writes to that test's files.
        LogConfigurator::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val configurator = LogConfigurator.getInstance()
        LoggerFactory.getLogger(LogAppenderTest::class.java).info("before the level")
        val login = LoggedInSession()
        try {
            idleUntil { configurator.getSendApiUrl() != null }
            LoggerFactory.getLogger(LogAppenderTest::class.java).debug("app logger line")
            org.slf4j.LoggerFactory.getLogger(LogAppenderTest::class.java).debug("slf4j line")
            assertTrue(stored("app logger line"))
            assertTrue(stored("slf4j line"))
            // Queued in order, so an earlier line would be stored by now.
            LogDbOpenHelper(RuntimeEnvironment.getApplication()).use { db ->
                assertFalse(db.loadRecent(5000).any { it.message.contains("before the level") })
            }
            assertEquals("http://127.0.0.1:7080/autocabinet/uploadlog", configurator.getSendApiUrl())
            // the sender uploads every three minutes
            val deadline = System.currentTimeMillis() + 240000
            while (login.server.uploads.none { it.contains("app logger line") } && System.currentTimeMillis() < deadline) Thread.sleep(500)
            assertTrue(login.server.uploads.any { it.contains("app logger line") })
        } finally {
            login.close()
        }
    }
}
