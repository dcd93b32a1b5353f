package rhen.taxiandroid.ngui

import android.app.Application
import android.os.Build
import android.view.LayoutInflater
import app.res.ColorResources
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rhen.taxiandroid.ngui.databinding.DebtBannerBinding

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    @Test
    fun fixedIdsAndBindingsLoad() {
        assertEquals(35, Build.VERSION.SDK_INT)
        val ctx = RuntimeEnvironment.getApplication()
        assertEquals("AppTheme.Day", ctx.resources.getResourceEntryName(ColorResources.colorPrimary))
        assertEquals("AppTheme.Night", ctx.resources.getResourceEntryName(ColorResources.colorSecondary))
        ctx.setTheme(ColorResources.colorSecondary)
        val binding = DebtBannerBinding.inflate(LayoutInflater.from(ctx))
        assertNotNull(binding.unpaidText)
        assertEquals("Подробнее", binding.detailsButton.text.toString())
    }
}
