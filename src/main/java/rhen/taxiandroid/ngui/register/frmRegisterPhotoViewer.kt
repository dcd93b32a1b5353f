/*
 * Shows one image full screen, read through the content resolver from a URI string passed in the
 * intent extras under filePathKey. If the image cannot be opened or decoded, the screen finishes.
 */
package rhen.taxiandroid.ngui.register

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import rhen.taxiandroid.ngui.databinding.FrmregisterphotoviewerBinding
import java.io.FileNotFoundException
import rhen.taxiandroid.ngui.BaseActivity
import rhen.taxiandroid.ngui.TaxiApplication

class frmRegisterPhotoViewer : BaseActivity<FrmregisterphotoviewerBinding>(FrmregisterphotoviewerBinding::inflate) {

    companion object {
        private val filePathKey = "paramFilePath"

        /**
         * Callers use this key to put the URI string into the launching intent.
         */
        fun getFilePathKey(): String {
            return filePathKey
        }
    }

    fun loadBitmap(uri: Uri): Bitmap? {
        return try {
            // decodeStream returns null for data that is not an image, which also leads onCreate
            // to finish.
            contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
        } catch (e: FileNotFoundException) {
            null
        }
    }

    private fun showBitmap(bmp: Bitmap) {
        // The scaled copy has the same width and height as the source, without filtering.
        binding.photoImage.setImageBitmap(Bitmap.createScaledBitmap(bmp, bmp.width, bmp.height, false))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extras bundle throws here.
        val uri: Uri = Uri.parse(intent.extras!!.getString(filePathKey))
        val bitmap: Bitmap? = loadBitmap(uri)
        if (bitmap == null) {
            finish()
        }
        bitmap?.let { showBitmap(it) }
        binding.closeButton.setOnClickListener(View.OnClickListener {
            finish()
        })
    }

    override fun onStart() {
        TaxiApplication.getApp().tracker.setCurrentActivity(this)
        super.onStart()
    }

    override fun isThemeAware(): Boolean {
        return false
    }

    override fun isOrientationAware(): Boolean {
        return false
    }
}
