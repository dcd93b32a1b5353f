package rhen.taxiandroid.ngui

import android.view.View
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rhen.taxiandroid.comm.Session

@RunWith(RobolectricTestRunner::class)
class FrmConnectingTest {
    @Test
    fun closesOnceLoggedIn() {
        val stand = LoggedInSession()
        try {
            val screen = Robolectric.buildActivity(frmConnecting::class.java).setup().get()
            idleUntil { screen.isFinishing }
        } finally {
            stand.close()
        }
    }

    @Test
    fun exitStopsConnecting() {
        val service = Robolectric.buildService(Session::class.java).create()
        val controller = Robolectric.buildActivity(frmConnecting::class.java).setup()
        try {
            val screen = controller.get()
            idleUntil { screen.binding.statusText.text.startsWith("Подключение") || screen.binding.statusText.text.startsWith("Вход") }
            screen.onClickBtnExit(View(screen))
            assertTrue(screen.isFinishing)
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
            assertFalse(service.get().isLoggedIn())
        } finally {
            controller.destroy()
            service.destroy()
        }
    }
}
