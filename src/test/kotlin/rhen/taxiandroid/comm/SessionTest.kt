package rhen.taxiandroid.comm

import android.Manifest
import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import logging.LogConfigurator
import org.apache.log4j.Level
import org.apache.log4j.Logger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import rhen.taxiandroid.ngui.TaxiApplication
import rhen.taxiandroid.ngui.frmConnecting
import rhen.taxiandroid.ngui.frmMessage
import rhen.taxiandroid.ngui.frmTemp
import rhen.taxiandroid.ngui.frmToMainForm
import rhen.taxiandroid.ngui.frmWelcome
import rhen.taxiandroid.protocol.PacketClientEventRequest
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest
import rhen.taxiandroid.protocol.PacketCreateSessionRequest
import rhen.taxiandroid.protocol.PacketEchoRequest
import rhen.taxiandroid.protocol.PacketVersionInfoRequest
import stubs.server.DispatchServer
import java.time.Duration

/** The Session's jobs against the stand-in dispatch server. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private var server: DispatchServer? = null
    private var controller: ServiceController<Session>? = null
    private val app get() = RuntimeEnvironment.getApplication() as TaxiApplication
    private var welcome: ActivityController<frmWelcome>? = null

    @After
    fun tearDown() {
        controller?.destroy()
        server?.stop()
    }

    /** Logs in from frmWelcome's Connect button and starts the service it asks for. */
    private fun startSession(callsign: Int, password: String = "secret"): Session {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        app.prefs.setLicenseAccepted(true)
        val welcome = Robolectric.buildActivity(frmWelcome::class.java).setup().also { this.welcome = it }.get()
        welcome.binding.etCallsign.setText(callsign.toString())
        welcome.binding.rbPassword.isChecked = true
        welcome.binding.etPassword.setText(password)
        welcome.onBtnLogin(null)
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(app).nextStartedService
        startedScreens()
        controller = Robolectric.buildService(Session::class.java, intent).create().startCommand(0, 1)
        return controller!!.get()
    }

    /** Installs the manifest's content providers (AndroidX Startup's starts ProcessLifecycleOwner), as Android does at the process's start and Robolectric does not. */
    private fun installManifestProviders() {
        val providers = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA).providers
        for (info in providers!!) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(info.name) as Class<ContentProvider>).create(info)
        }
    }

    private fun waitFor(what: String, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30000
        while (!check()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what; the server got ${server?.received?.map { it.javaClass.simpleName }}")
            Thread.sleep(50)
        }
    }

    /** The screens started so far, oldest first. */
    private fun startedScreens(): List<Intent> {
        val list = ArrayList<Intent>()
        while (true) list.add(0, shadowOf(app).nextStartedActivity ?: return list)
    }

    private fun List<Intent>.screens() = map { it.component!!.className.substringAfterLast('.') }

    @Test
    fun connectsToTheSecondaryServerWhenThePrimaryIsDown() {
        server = DispatchServer().start(ports = listOf(7002), httpPort = 0)
        val session = startSession(101)
        waitFor("login") { session.isLoggedIn() }
        assertEquals(2, session.getConnectAttempt())
        assertEquals(3, session.getState())
        assertEquals("frmConnecting", startedScreens().screens().first())
    }

    @Test
    fun frmConnectingShowsTheAttemptAndItsExitStopsConnecting() {
        server = DispatchServer().start(ports = listOf(), httpPort = 0)
        val session = startSession(101)
        waitFor("a second attempt") { session.getConnectAttempt() >= 2 }
        val controller = Robolectric.buildActivity(frmConnecting::class.java).setup()
        val screen = controller.get()
        waitFor("the attempt shown") { screen.binding.statusText.text.contains("попытка #") }
        screen.onClickBtnExit(screen.binding.statusText)
        val attempts = session.getConnectAttempt()
        Thread.sleep(2500)
        assertTrue(session.getConnectAttempt() <= attempts + 1)
        assertTrue(shadowOf(session).isStoppedBySelf)
        controller.destroy()
    }

    @Test
    fun keepsTheLinkAliveAndLogsInAgainWhenItDropsSendingTheVersionEachTime() {
        server = DispatchServer().start(httpPort = 0)
        val session = startSession(101)
        waitFor("login") { session.isLoggedIn() }
        assertNotNull(server!!.awaitPacket(PacketEchoRequest::class.java, 30000))
        server!!.dropClients()
        waitFor("second login") { server!!.received.count { it is PacketCreateSessionRequest } == 2 && session.isLoggedIn() }
        waitFor("the version info after each login") { server!!.received.count { it is PacketVersionInfoRequest } == 2 }
        assertEquals(app.prefs.getAppVersion(), server!!.awaitPacket(PacketVersionInfoRequest::class.java)!!.version)
    }

    @Test
    fun vehicleChoiceOpensAuthAndAuthorizeLogsIn() {
        server = DispatchServer().start(httpPort = 0)
        val session = startSession(202)
        waitFor("frmAuth") { shadowOf(app).peekNextStartedActivity()?.component?.className?.endsWith("frmAuth") == true }
        val auth = startedScreens().last()
        assertEquals("frmAuth", auth.component!!.className.substringAfterLast('.'))
        assertEquals(4, auth.getIntExtra("retcode", 0))
        assertFalse(session.isLoggedIn())

        session.authorize(202, "secret", 2, 2, "0000")
        assertEquals(3, startedScreens().last().getIntExtra("retcode", 0))
        session.authorize(202, "secret", 2, 2, "1234")
        assertTrue(session.isLoggedIn())
        assertEquals(202, app.prefs.getCallsign())
    }

    @Test
    fun wrongPasswordReturnsToWelcomeWithTheEnteredValues() {
        server = DispatchServer().start(httpPort = 0)
        val session = startSession(101, "wrongpw")
        waitFor("the service to stop") { shadowOf(session).isStoppedBySelf }
        val welcome = startedScreens().last()
        assertEquals("frmWelcome", welcome.component!!.className.substringAfterLast('.'))
        assertEquals("Неверный позывной или пароль!", welcome.getStringExtra("ext_error_message"))
        assertEquals(101, welcome.getIntExtra("ext_pozivnoy", 0))
        assertEquals("wrongpw", welcome.getStringExtra("ext_password"))
    }

    @Test
    fun pushedStateAndPrefsAreKeptAndTheStateOpensItsScreenThroughFrmTemp() {
        server = DispatchServer().start(httpPort = 0)
        val session = startSession(101)
        waitFor("prefs and state") { app.prefs.getServerPrefs() != null && !session.pendingStates.isEmpty() }
        assertEquals("RUB", session.getSettings().getCurrencyCode())
        assertEquals(2, app.prefs.getDistricts().size)
        assertEquals(Level.DEBUG, Logger.getRootLogger().level)
        assertEquals("http://127.0.0.1:7080/autocabinet/uploadlog", LogConfigurator.getInstance().getSendApiUrl())
        assertTrue(startedScreens().screens().contains("frmToMainForm"))
        assertEquals(0, session.pendingStates.takePendingState()!!.state)

        server!!.pushState(101, PacketClientStateChangedRequest.CLIENT_STATE_ORDER, 11)
        waitFor("frmToMainForm") { shadowOf(app).peekNextStartedActivity()?.component?.className == frmToMainForm::class.java.name }
        assertEquals(11, session.order.current().idx)
        assertNotNull(server!!.received.firstOrNull { it is rhen.taxiandroid.protocol.PacketClientStateChangedResponse })
        Robolectric.buildActivity(frmToMainForm::class.java, startedScreens().last()).setup()
        val temp = startedScreens().last()
        assertEquals(frmTemp::class.java.name, temp.component!!.className)
        Robolectric.buildActivity(frmTemp::class.java, temp).setup()
        assertEquals("frmOrderArriving", startedScreens().screens().last())
        assertTrue(session.pendingStates.isEmpty())
    }

    @Test
    fun serverMessagesQueueForFrmMessage() {
        server = DispatchServer().start(httpPort = 0)
        val session = startSession(101)
        waitFor("login") { session.isLoggedIn() }
        server!!.pushMessage(101, "Диспетчер", "Первое")
        server!!.pushMessage(101, "Диспетчер", "Второе")
        waitFor("two messages") { session.getMessageQueue().size == 2 }
        assertEquals(listOf("frmMessage"), startedScreens().screens().filter { it == "frmMessage" })
        val screen = Robolectric.buildActivity(frmMessage::class.java).setup().get()
        assertEquals("Второе", screen.binding.tvMessage.text.toString())
        screen.onbtnClickExit(null)
        assertEquals("Первое", screen.binding.tvMessage.text.toString())
        screen.onbtnClickExit(null)
        assertTrue(screen.isFinishing)
        assertTrue(session.pendingMessages.isEmpty())
    }

    @Test
    fun theBackgroundHoldsScreensUntilTheAppComesBackAndStoppingSendsExit() {
        server = DispatchServer().start(httpPort = 0)
        installManifestProviders()
        val session = startSession(101)
        waitFor("login") { session.isLoggedIn() }
        waitFor("first state") { !session.pendingStates.isEmpty() }
        // the driver leaves the app: ProcessLifecycleOwner reports it once its delay has passed
        welcome!!.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        startedScreens()
        server!!.pushState(101, PacketClientStateChangedRequest.CLIENT_STATE_NO_SMENA)
        waitFor("state 1") { session.orderState.state == 1 }
        assertFalse(startedScreens().screens().contains("frmToMainForm"))
        welcome!!.start()
        // the earlier tests' apps still observe the one ProcessLifecycleOwner, and each resumes the session
        assertEquals(listOf("frmToMainForm"), startedScreens().screens().distinct())

        controller!!.destroy()
        controller = null
        assertNull(Session.getCurrent())
        val exit = server!!.awaitPacket(PacketClientEventRequest::class.java)
        assertEquals(PacketClientEventRequest.DO_EXIT, exit!!.event)
    }
}
