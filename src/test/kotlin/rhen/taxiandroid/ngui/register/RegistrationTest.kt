/*
 * Drives driver registration from the welcome screen to the status screen, against a registration
 * server started for each test. The two form steps are built from the server's description.
 * Screens open the next one from worker threads, so next() waits for the started intent before
 * building each activity. find() searches the whole view tree for the form widgets. step2() covers
 * the shared first half, including the empty-field alert. The tests then either submit and check
 * the recorded request and status, or pick a licence photo.
 */
package rhen.taxiandroid.ngui.register

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import app.form.CheckAgreeElement
import app.form.ImageWidget
import app.form.InputWidget
import app.form.PhoneWidget
import app.form.VehicleNumWidget
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import rhen.taxiandroid.ngui.frmWelcome
import rhen.taxiandroid.ngui.idleUntil
import rhen.taxiandroid.ngui.whenPortsFree
import rhen.taxiandroid.register.RegisterDataHolder
import stubs.server.RegisterStandInServer

/** A driver registers from the welcome screen against the registration stand-in. */
@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    private lateinit var server: RegisterStandInServer

    @Before
    fun startServer() {
        // These permissions and the overlay setting are granted before any screen starts, so the
        // screens' checks for them pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        ShadowSettings.setCanDrawOverlays(true)
        RegisterDataHolder.clean() // an app start begins with no registration; the static holder outlives a test
        server = whenPortsFree { RegisterStandInServer().start() }
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** Waits until [from] starts [cls] (the screens start the next one from their worker threads) and opens it. */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        var intent: Intent? = null
        // Only an intent for the expected class ends the wait. nextStartedActivity takes each
        // intent off the queue, so other started screens are consumed and skipped.
        idleUntil { intent = shadowOf(from).nextStartedActivity?.takeIf { it.component?.className == cls.name }; intent != null }
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * Lists the views depth-first, each view followed by its descendants; root itself is not
     * included.
     */
    private fun views(root: ViewGroup): List<View> = (0 until root.childCount).map { root.getChildAt(it) }
        .flatMap { listOf(it) + (if (it is ViewGroup) views(it) else emptyList()) }

    private inline fun <reified T : View> find(root: ViewGroup): List<T> = views(root).filterIsInstance<T>()

    /** Opens step 2 from the welcome screen, with step 1 checked empty and then filled. */
    private fun step2(): frmRegister {
        val welcome = Robolectric.buildActivity(frmWelcome::class.java).setup().get()
        welcome.binding.btnRegister.performClick()
        val info = next(welcome, frmRegisterInfo::class.java)

        // Step 1 is drawn from the stand-in's description; its required fields are left empty.
        val step1 = next(info, frmRegister::class.java)
        assertEquals("Шаг 1 из 2", step1.binding.tvStep.text.toString())
        step1.binding.btnNext.performClick()
        // Pressing next with nothing filled shows an alert naming the three required empty fields.
        assertEquals("Необходимо указать: Фамилия, Имя, Телефон",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())

        // The first two input widgets are filled in the order the alert names them, followed by
        // the phone widget.
        val inputs = find<InputWidget>(step1.binding.llContainer)
        inputs[0].getEdInput().setText("Иванов")
        inputs[1].getEdInput().setText("Иван")
        find<PhoneWidget>(step1.binding.llContainer)[0].getEdInput().setText("+79990001122")
        step1.binding.btnNext.performClick()
        return next(step1, frmRegister::class.java)
    }

    @Test
    fun registersFromWelcomeAndShowsStatus() {
        val step2 = step2()
        assertEquals("Отправить", step2.binding.btnNext.text.toString())
        find<VehicleNumWidget>(step2.binding.llContainer)[0].getEdAutoNum().setText("А123ВС77")
        // The agreement element contains a CheckBox. Ticking it is what makes agree arrive as
        // true.
        find<CheckBox>(find<CheckAgreeElement>(step2.binding.llContainer)[0])[0].isChecked = true
        step2.binding.btnNext.performClick()

        // The stand-in takes the data for review; the status screen then asks it for the status.
        val status = next(step2, frmRegisterInfo::class.java)
        // The server records exactly one request. Its elements array holds id and data pairs, read
        // here as text.
        val sent = server.received.values.single()
        assertEquals(listOf("Иванов", "А123ВС77", "true"), listOf("lastname", "carnum", "agree").map { id ->
            sent["elements"].first { it["id"].asText() == id }["data"].asText()
        })
        // The status text comes from a later request made by the status screen, so it is awaited.
        idleUntil { status.binding.statusText.text.isNotEmpty() }
        assertEquals("Статус: на рассмотрении", status.binding.statusText.text.toString())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the picked file as a device does
    fun picksLicencePhotoOnStep2() {
        val step2 = step2()
        val photo = find<ImageWidget>(step2.binding.llContainer).single()
        find<Button>(photo).first { it.text == "Выбрать" }.performClick()
        val pick = shadowOf(step2).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)

        // The gallery hands back a JPEG file on the device.
        val file = File(step2.filesDir, "licence.jpg")
        // A 1600 by 1200 JPEG written to app storage is the file the picker returns.
        file.outputStream().use { Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(step2).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val shown = photo.getIvImage().drawable
        // The shown drawable keeps the file's full 1600 by 1200 size.
        assertEquals(listOf(1600, 1200), listOf(shown.intrinsicWidth, shown.intrinsicHeight))
    }
}
