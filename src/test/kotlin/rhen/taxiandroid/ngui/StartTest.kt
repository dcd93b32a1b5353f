/*
 * Starts the welcome screen with the dispatch and registration servers running. It walks the
 * visible view tree to print its texts and writes a picture of the screen. The only assertion is
 * that a version line is shown. Both servers are stopped in finally, even when a step fails.
 */
package rhen.taxiandroid.ngui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.server.RegisterStandInServer
import java.io.File

/**
 * The start command: the stand-ins, then TaxiApplication and the launcher frmWelcome; prints the
 * texts the screen shows and saves its picture to target/frmWelcome.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun start() {
        // The dispatch server starts first and the register server second; they are stopped in
        // reverse order.
        val dispatch = dispatchServer()
        val register = whenPortsFree { RegisterStandInServer().start() }
        try {
            val root = Robolectric.buildActivity(frmWelcome::class.java).setup().get().window.decorView
            val texts = ArrayList<String>()
            fun collect(v: View) {
                // Hidden views are skipped together with their whole subtrees, so only text a user
                // could see is collected.
                if (v.visibility != View.VISIBLE) return
                if (v is TextView && v.text.isNotEmpty()) texts.add(v.text.toString())
                if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
            }
            collect(root)
            texts.forEach(::println)
            // Native graphics mode makes draw produce real pixels. The bitmap takes the decor
            // view's laid-out size.
            val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(picture))
            // The target directory must already exist, since outputStream does not create
            // directories.
            File("target/frmWelcome.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            assertTrue(texts.any { it.startsWith("Версия") })
        } finally {
            register.stop()
            dispatch.stop()
        }
    }
}
