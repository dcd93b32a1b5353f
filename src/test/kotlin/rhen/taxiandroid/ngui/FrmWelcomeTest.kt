/*
 * Drives the welcome screen under Robolectric: each test opens frmWelcome through open(), fills
 * the login form through login(), then checks what was saved in AppSettings and which activity or
 * service was started. deviceReady grants the permissions and turns GPS on before every test, so a
 * test that needs a refusal or GPS off changes that itself before open(). Login only asks for
 * Session to start, and Robolectric records that request without running it. So the connect tests
 * start a DispatchServer and let loggedIn() build the service, then read back the callsign and
 * password pairs the server received. idleUntil, also used by the other test files, pumps the main
 * looper until a condition holds or the timeout passes.
 */
package rhen.taxiandroid.ngui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.preference.EditTextPreference
import android.view.View
import android.widget.Button
import app.model.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.PacketCreateSessionRequest
import stubs.server.DispatchServer

/** The login form of the welcome screen and the checks that run before the session starts. */
@RunWith(RobolectricTestRunner::class)
class FrmWelcomeTest {
    /**
     * Computed on every read, so each test gets the application Robolectric created for that test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as TaxiApplication
    private val prefs: AppSettings get() = app.prefs

    @Before
    fun deviceReady() {
        // Granted up front so the login passes its permission check; the tests that need a refusal
        // deny a permission again afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        ShadowSettings.setCanDrawOverlays(true)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS is on by default; gpsOffStopsLogin switches it off before it opens the screen.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /** Opens the screen and waits for its update check (run once permissions are granted), which finds no update server here. */
    private fun open(waitForUpdate: Boolean = true): frmWelcome {
        // setup() runs the lifecycle through create, start and resume, so the screen's startup
        // work, the update check included, begins here.
        val activity = Robolectric.buildActivity(frmWelcome::class.java).setup().get()
        // Waits until the stored update state equals 3, the value the check leaves here; callers
        // with a denied permission skip this, since the check then does not run.
        if (waitForUpdate) idleUntil { prefs.getFileStorage().getUpdateState() == 3 }
        return activity
    }

    private fun login(activity: frmWelcome, callsign: String, password: String? = null) {
        val b = activity.binding
        b.etCallsign.setText(callsign)
        if (password != null) {
            // Choosing the own-password option is what makes the typed password count; without it
            // the login makes up a 10-character password, as
            // randomPasswordLoginGoesThroughLicenceToSession shows.
            b.rbPassword.isChecked = true
            b.etPassword.setText(password)
        }
        // Called directly with a null view instead of through a click on the button.
        activity.onBtnLogin(null)
        // Idling runs the work the handler posted, such as dialogs and started screens, before the
        // test's asserts read it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun emptyCallsignStopsLogin() {
        val activity = open()
        // A lone space counts as empty, so the callsign is trimmed before the check.
        login(activity, " ")
        assertEquals(View.VISIBLE, activity.binding.tvCallsignError.visibility)
        assertEquals("Необходимо указать позывной", activity.binding.tvCallsignError.text.toString())
        // Nothing is saved when validation fails.
        assertNull(prefs.getCredentials())
    }

    @Test
    fun shortPasswordStopsLogin() {
        val activity = open()
        // Five characters, one short of the six-character minimum named in the error.
        login(activity, "101", "12345")
        assertEquals("Пароль должен состоять минимум из 6 символов", activity.binding.tvPasswordError.text.toString())
        assertNull(prefs.getCredentials())
    }

    @Test
    fun randomPasswordLoginGoesThroughLicenceToSession() {
        val activity = open()
        // Surrounding spaces are trimmed, so " 101 " is saved as code 101.
        login(activity, " 101 ")
        assertEquals(101, prefs.getCredentials()!!.getCode())
        // No password was typed, so the login saved a generated one of 10 characters.
        assertEquals(10, prefs.getCredentials()!!.getPassword().length)
        val licence = shadowOf(activity).nextStartedActivityForResult
        assertEquals(frmLicenseInfo::class.java.name, licence.intent.component!!.className)
        // While the licence is unanswered the session is not started yet.
        assertNull(shadowOf(app).nextStartedService)
        // Only a RESULT_OK answer from the licence screen goes on to start Session.
        shadowOf(activity).receiveResult(licence.intent, Activity.RESULT_OK, Intent())
        assertEquals(Session::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun ownPasswordIsKept() {
        val activity = open()
        // With the licence already accepted, login skips frmLicenseInfo and starts Session at
        // once.
        prefs.setLicenseAccepted(true)
        login(activity, "101", "secret")
        assertEquals("secret", prefs.getCredentials()!!.getPassword())
        assertEquals(Session::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun gpsOffStopsLogin() {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val activity = open()
        login(activity, "101")
        // The GPS check comes first, so neither the licence screen nor the session is started.
        assertEquals("Включите GPS", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun missingPermissionsOpenThePermissionScreen() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        // No waiting for the update check, which does not run while a permission is missing.
        val activity = open(waitForUpdate = false)
        login(activity, "101")
        val next = shadowOf(activity).nextStartedActivityForResult
        assertEquals(frmRuntimePermissionInfo::class.java.name, next.intent.component!!.className)
        assertEquals(2, next.requestCode)
    }

    @Test
    fun licenceScreenPassesOnlyOnAcceptance() {
        // Settings are fresh in every test, so the licence starts out unaccepted.
        assertTrue(prefs.needsLicenseAgreement())
        val declined = Robolectric.buildActivity(frmLicenseInfo::class.java).setup().get()
        button(declined, "Не принимаю").performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(declined).resultCode)
        // Declining leaves the agreement still pending.
        assertTrue(prefs.needsLicenseAgreement())
        val accepted = Robolectric.buildActivity(frmLicenseInfo::class.java).setup().get()
        button(accepted, "Принимаю").performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(accepted).resultCode)
        assertFalse(prefs.needsLicenseAgreement())
    }

    /** The session that Connect started logs in to the stand-in; the logins the stand-in has seen. */
    private fun loggedIn(server: DispatchServer): List<Pair<Int, String>> {
        // Login only records the start request, so the service is built and started here by hand.
        assertEquals(Session::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val service = Robolectric.buildService(Session::class.java).create().startCommand(0, 0)
        try {
            // Allows up to 60 s for the session to connect and log in.
            idleUntil(60000) { service.get().isLoggedIn() }
        } finally {
            // Destroyed even on timeout, so a running session does not carry into the next login.
            service.destroy()
        }
        // Every login the server has seen so far, not only this one, so a second call also returns
        // the first login.
        return server.received.filterIsInstance<PacketCreateSessionRequest>().map { it.pozyvnoi to it.password }
    }

    @Test
    fun savedCallsignLogsInAgainAfterExit() {
        // dispatchServer() waits while another run holds the server's fixed ports.
        val server = dispatchServer()
        try {
            prefs.setLicenseAccepted(true)
            val first = open()
            login(first, "101", "secret")
            loggedIn(server)
            // Exit closes the first screen while the saved credentials stay for the next open.
            first.onbtnClickExit(View(first))
            val again = open()
            // The saved callsign is shown, so the next login works without typing anything.
            assertEquals("Позывной: 101", again.binding.tvCallsign.text.toString())
            again.onBtnLogin(null)
            // Two equal pairs: the first login and the one after exit both used callsign 101 and
            // password "secret".
            assertEquals(listOf(101 to "secret", 101 to "secret"), loggedIn(server))
        } finally {
            server.stop()
        }
    }

    @Test
    fun settingsCallsignPasswordAndPortServeTheNextConnect() {
        // Only port 7003 is served, so the connect succeeds only if the port typed into the
        // settings is used.
        val server = DispatchServer().start(ports = listOf(7003), httpPort = 0)
        try {
            prefs.setLicenseAccepted(true)
            val activity = open()
            // Opens the settings for a result; that started intent is then used to build the
            // screen, as the system would.
            activity.onbtnClickPrefs(View(activity))
            val request = shadowOf(activity).nextStartedActivityForResult
            val settings = Robolectric.buildActivity(frmPrefs::class.java, request.intent).setup().get()
            // callsign, password, host 1, port 1: only the stand-in on port 7003 answers
            listOf("101", "secret", "127.0.0.1", "7003").forEachIndexed { i, text ->
                (settings.preferenceScreen.getPreference(i) as EditTextPreference).text = text
            }
            // finish() fixes the result code and intent that are passed back to the welcome screen
            // next.
            settings.finish()
            shadowOf(activity).receiveResult(request.intent, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
            // Coming back from the settings refreshes the callsign shown on the welcome screen.
            assertEquals("Позывной: 101", activity.binding.tvCallsign.text.toString())
            activity.onBtnLogin(null)
            assertEquals(listOf(101 to "secret"), loggedIn(server))
        } finally {
            server.stop()
        }
    }

    @Test
    fun permissionScreenClosesWithOkOnceGranted() {
        // Denied before setup, so the screen starts with rows left to grant.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        val screen = Robolectric.buildActivity(frmRuntimePermissionInfo::class.java).setup()
        assertEquals(3, screen.get().binding.permissionList.childCount)
        screen.get().binding.btnGrant.performClick()
        // The click only asks; the grant is made afterwards, as a user answering the system dialog
        // would.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        // Pause then resume makes the screen look at the permissions again; with all of them
        // granted it closes with RESULT_OK.
        screen.pause().resume()
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).resultCode)
        assertTrue(screen.get().isFinishing)
    }

    @Test
    fun aboutShowsTheVersion() {
        val about = Robolectric.buildActivity(frmAbout::class.java).setup().get()
        // The first child of the content view is a TextView whose text must end with "Версия " and
        // the version from AppSettings.
        assertTrue((about.window.decorView.findViewById<View>(android.R.id.content) as android.view.ViewGroup)
            .let { (it.getChildAt(0) as android.widget.TextView).text.endsWith("Версия " + prefs.getAppVersion()) })
    }

    @Test
    fun rotationOrAClosedDuplicateKeepsTheFinishedUpdateCheck() {
        val screen = Robolectric.buildActivity(frmWelcome::class.java).setup()
        idleUntil { prefs.getFileStorage().getUpdateState() == 3 }
        // recreate() stands for a rotation; the finished update state must survive it.
        screen.recreate()
        assertEquals(3, prefs.getFileStorage().getUpdateState())
        val duplicate = Robolectric.buildActivity(frmWelcome::class.java)
        // A second instance that is not the task root and is destroyed right after create must
        // also leave the state at 3.
        shadowOf(duplicate.get()).setIsTaskRoot(false)
        duplicate.create().destroy()
        assertEquals(3, prefs.getFileStorage().getUpdateState())
    }

    @Test
    fun newerVersionIsDownloadedAndOfferedForInstall() {
        // A temporary web root holding a 3000-byte file at taxiandroid/TaxiAndroid.apk, handed to
        // dispatchServer as its www directory.
        val www = java.nio.file.Files.createTempDirectory("www").toFile()
        java.io.File(www, "taxiandroid").mkdirs()
        java.io.File(www, "taxiandroid/TaxiAndroid.apk").writeBytes(ByteArray(3000) { it.toByte() })
        val server = dispatchServer(www)
        try {
            // A version above the app's own, so the check finds an update to download.
            server.updateVersion = "99.0"
            val activity = Robolectric.buildActivity(frmWelcome::class.java).setup().get()
            // peek leaves the started intent queued, so the next line can take it.
            idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
            val install = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            // The standard MIME type for an Android package file.
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals(3, prefs.getFileStorage().getUpdateState())
        } finally {
            server.stop()
        }
    }

    private fun button(activity: Activity, text: String): Button {
        // Depth-first search of the view tree for the first Button whose text matches exactly; the
        // !! below makes a missing button fail the test.
        fun find(v: View): Button? = when {
            v is Button && v.text.toString() == text -> v
            v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(activity.window.decorView)!!
    }
}

/** Runs the main looper until the condition holds (background tasks post their results to it). */
internal fun idleUntil(timeoutMs: Long = 30000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Idling first runs whatever background work has posted to the main looper before the
        // condition is read.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // check throws IllegalStateException, which LoggedInSession catches so it can close itself
        // before rethrowing.
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // The short sleep lets background threads make progress between passes.
        Thread.sleep(20)
    }
}
