/*
 * Runs the car inspection end to end against its own logged-in session. A block state pushed by
 * the server opens the block screen, whose main action leads, after a confirmation, to the photo
 * screen with three slots. inspect() drives the camera through focus, capture and keep for each
 * chosen slot, then sends the set. The tests check that the chunked packets reassemble into the
 * stored photos, and that the session's photo buffer keeps one set of three. logIn and close pair
 * up, so every test owns and releases its session.
 */
package rhen.taxiandroid.ngui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import rhen.taxiandroid.protocol.PacketFinishOsmotrRequest
import rhen.taxiandroid.protocol.PacketRegularOsmotrWithNumPhotoRequest
import java.util.Base64

/** The car's photo inspection: a photo for each of the server's hints, sent to the stand-in in chunks. */
@RunWith(RobolectricTestRunner::class)
class PhotoOsmotrTest {
    private lateinit var logged: LoggedInSession
    /**
     * frmPhotoOsmotr keeps its Camera in a private field. The test reads it by reflection so it
     * can fire the autofocus callback on the camera the screen actually opened.
     */
    private val camera = frmPhotoOsmotr::class.java.getDeclaredField("camera").apply { isAccessible = true }

    @Before
    fun logIn() {
        // Camera permission and a back-facing camera are set up before the session starts, so the
        // photo screen finds a camera to open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        logged = LoggedInSession()
        // The server blocks the driver until the car is inspected.
        logged.server.pushState(101, 2, 0, "Заблокировано")
        // Waits until the session holds block state 2, which the block screen acts on.
        idleUntil { logged.session.getBlockState().getState() == 2 }
    }

    @After
    fun close() {
        logged.close()
    }

    /** Opens an inspection from the block screen, takes the photos of these slots (again, if taken) and sends them. */
    private fun inspect(vararg slots: Int) {
        val block = Robolectric.buildActivity(frmBlockByState::class.java).setup().get()
        // The main action first asks for a confirmation for a result. Handing back RESULT_OK makes
        // the block screen start the photo screen.
        block.onClickBtnMainAction(block.binding.btnMainAction)
        val confirm = startedForResult(block)
        shadowOf(block).receiveResult(confirm.intent, Activity.RESULT_OK, Intent())
        val activity = Robolectric.buildActivity(frmPhotoOsmotr::class.java, started(block)).setup().get()
        val grid = activity.binding.gridView
        // The three slots load asynchronously after the screen starts.
        idleUntil { grid.adapter.count == 3 }
        for (i in slots) {
            grid.performItemClick(null, i, 0)
            // Picking a slot moves the button away from ОТПРАВИТЬ once the screen has switched to
            // that slot.
            idleUntil { activity.binding.actionButton.text.toString() != "ОТПРАВИТЬ" }
            // ПЕРЕСНЯТЬ means the slot already holds a photo. One tap clears it for a retake, and
            // the next tap starts the capture.
            if (activity.binding.actionButton.text.toString() == "ПЕРЕСНЯТЬ") activity.binding.actionButton.performClick()
            activity.binding.actionButton.performClick()
            // The camera focuses, then takes the picture.
            val cam = camera.get(activity) as Camera
            shadowOf(cam).invokeAutoFocusCallback(true, cam)
            // ОК appears once the picture is taken. Tapping it keeps the photo and brings the
            // button back to ОТПРАВИТЬ.
            idleUntil { activity.binding.actionButton.text.toString() == "ОК" }
            activity.binding.actionButton.performClick()
            idleUntil { activity.binding.actionButton.text.toString() == "ОТПРАВИТЬ" }
        }
        // Once every chosen slot is done, ОТПРАВИТЬ sends the set and the screen finishes.
        activity.binding.actionButton.performClick()
        idleUntil { activity.isFinishing }
    }

    @Test
    fun photosReachTheServerWhole() {
        inspect(0, 1, 2)
        val photos = logged.session.photoBuffer.list()
        assertEquals(3, photos.size)
        val chunks = logged.server.received.filterIsInstance<PacketRegularOsmotrWithNumPhotoRequest>()
        for (i in 0 until 3) {
            // Each photo's chunks are put back in numberPacket order and base64-decoded, then must
            // equal the stored bytes exactly.
            val sent = chunks.filter { it.numPhoto == i }.sortedBy { it.numberPacket }
                .map { Base64.getDecoder().decode(it.bufferBase64) }.fold(ByteArray(0)) { a, b -> a + b }
            assertTrue(sent.isNotEmpty())
            assertArrayEquals(photos[i], sent)
        }
        // The finish packet reports the total size of all three photos.
        assertEquals(photos.sumOf { it.size }, logged.server.awaitPacket(PacketFinishOsmotrRequest::class.java)!!.lenPhoto)
    }

    @Test
    fun aThirdInspectionShowsTheSecondOnesPhotos() {
        inspect(0, 1, 2)
        // The second inspection retakes only slot 0. The last three buffer entries are then the
        // set it sent.
        inspect(0)
        val second = logged.session.photoBuffer.list().takeLast(3)
        // A third inspection with no retakes must still leave exactly three photos. They must be
        // the very objects of the second set, so untouched slots keep their earlier pictures.
        inspect()
        assertEquals(3, logged.session.photoBuffer.list().size)
        for (i in 0 until 3) assertSame(second[i], logged.session.photoBuffer.list()[i])
    }
}
