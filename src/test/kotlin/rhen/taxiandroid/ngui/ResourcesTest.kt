/*
 * Checks that resources and view bindings load under a bare Application, without the app's own
 * startup. The first test pins the SDK level and the two theme ids behind ColorResources, then
 * inflates one binding under the night theme. The second test derives every generated binding from
 * the layout files and inflates each one under both themes. A view missing in either theme fails
 * the test with the binding and field named.
 */
package rhen.taxiandroid.ngui

import android.app.Application
import android.os.Build
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import java.io.File
import app.res.ColorResources
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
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
        // The suite is expected to run on SDK 35; this fails if the configured level changes.
        assertEquals(35, Build.VERSION.SDK_INT)
        val ctx = RuntimeEnvironment.getApplication()
        assertEquals("AppTheme.Day", ctx.resources.getResourceEntryName(ColorResources.colorPrimary))
        assertEquals("AppTheme.Night", ctx.resources.getResourceEntryName(ColorResources.colorSecondary))
        // The banner is inflated under the second theme id, the night one.
        ctx.setTheme(ColorResources.colorSecondary)
        val binding = DebtBannerBinding.inflate(LayoutInflater.from(ctx))
        assertNotNull(binding.unpaidText)
        assertEquals("Подробнее", binding.detailsButton.text.toString())
    }

    @Test
    fun everyBindingInflatesInBothThemes() {
        val app = RuntimeEnvironment.getApplication()
        // The path is relative to the working directory, so the test must run from the module
        // root. Otherwise listFiles returns null and the !! throws.
        val bindings = File("src/main/res/layout").listFiles()!!
            .filter { !it.readText().contains("viewBindingIgnore=\"true\"") }
            .map { f -> f.name.removeSuffix(".xml").split('_').joinToString("") { it.replaceFirstChar(Char::uppercase) } + "Binding" }
        // More than 40 layouts must be found, so a wrong or near-empty directory does not pass
        // silently.
        assertTrue(bindings.size > 40)
        for (theme in listOf(ColorResources.colorPrimary, ColorResources.colorSecondary)) {
            val inflater = LayoutInflater.from(ContextThemeWrapper(app, theme))
            for (name in bindings) {
                val cls = Class.forName("rhen.taxiandroid.ngui.databinding.$name")
                // inflate(LayoutInflater) is static on each binding class, so it is invoked with a
                // null receiver.
                val binding = cls.getMethod("inflate", LayoutInflater::class.java).invoke(null, inflater)
                // bind() fills every field from the inflated tree; a missing view leaves null
                for (field in cls.fields) assertNotNull("$name.${field.name}", field.get(binding))
            }
        }
    }
}
