package rhen.taxiandroid.ngui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {

    @Test
    fun aScreenOpensWithItsBindingAndTheAppSettings() {
        val screen = Robolectric.buildActivity(frmWelcome::class.java).setup().get()
        assertSame(screen.binding.root, screen.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0))
        assertSame(TaxiApplication.getApp().prefs, screen.prefs)
        assertEquals("Версия " + screen.prefs.appVersion, screen.binding.tvVersion.text.toString())
    }
}
