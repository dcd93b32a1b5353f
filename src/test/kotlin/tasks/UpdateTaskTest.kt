package tasks

import android.preference.PreferenceManager
import java.io.File
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rhen.taxiandroid.ngui.R
import rhen.taxiandroid.ngui.TaxiApplication
import stubs.server.DispatchServer

@RunWith(RobolectricTestRunner::class)
class UpdateTaskTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private var server: DispatchServer? = null

    @After
    fun stop() {
        server?.stop()
    }

    private fun serve(version: String, apk: ByteArray) {
        val dir = File(tmp.root, "taxiandroid").apply { mkdirs() }
        File(dir, "TaxiAndroid.apk").writeBytes(apk)
        val port = ServerSocket(0).use { it.localPort }
        server = DispatchServer(wwwDir = tmp.root).start(ports = emptyList(), httpPort = port)
        server!!.updateVersion = version
        val app = TaxiApplication.getApp()
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(app.getString(R.string.keyUpdatePort), port.toString())
            .commit()
        app.prefs.loadSettings()
    }

    @Test
    fun aNewerVersionIsDownloadedAndOfferedAndTheSameVersionLetsLoginGoOn() {
        val prefs = TaxiApplication.getApp().prefs
        val apk = ByteArray(5000) { it.toByte() }
        serve("99.0.0", apk)
        assertTrue(UpdateCheckTask(prefs).execute().get())
        assertEquals(2, prefs.fileStorage.getUpdateState())
        assertEquals(apk.size, prefs.fileStorage.getUpdateSize())
        assertTrue(UpdateDownloadTask(prefs).execute().get())
        assertArrayEquals(apk, File(prefs.getFilesDirPath() + "TaxiAndroid.apk").readBytes())
        assertEquals(3, prefs.fileStorage.getUpdateState())

        server!!.stop()
        serve(prefs.appVersion, ByteArray(10))
        assertFalse(UpdateCheckTask(prefs).execute().get())
        assertEquals(3, prefs.fileStorage.getUpdateState())
    }
}
