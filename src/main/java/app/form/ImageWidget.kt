/*
 * Builds a vertical block of title, preview, camera and gallery buttons and a hidden remark, and
 * keeps the chosen picture as JPEG bytes. The buttons start their activities through the host,
 * first storing this widget's index there so the result can be routed back to it. A missing camera
 * permission parks the widget in the companion's pending slot until onPermissionResult. getData
 * and setData carry the image as base64 text, while the loaded flag, not the bytes, decides the
 * required check.
 */
package app.form

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import rhen.taxiandroid.ngui.frmRuntimePermissionInfo
import rhen.taxiandroid.ngui.register.frmRegister
import rhen.taxiandroid.ngui.register.frmRegisterPhotoViewer
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.spec.LoadImage

/**
 * An image of the registration form: taken with the camera or picked from the gallery. frmRegister
 * receives the result and puts the image in. Its data is the JPEG in base64; tapping the image
 * opens it in frmRegisterPhotoViewer.
 */
class ImageWidget(private val activity: frmRegister, private val spec: LoadImage, private val index: Int) :
    LinearLayout(activity), FormElement {
    private val tvTitle = TextView(activity)
    private val ivImage = ImageView(activity)
    private val tvRemark = TextView(activity)
    private var jpeg: ByteArray? = null
    private var loaded = false

    /**
     * Request codes the host must match when results come back; pending is shared by all
     * instances, so a second permission request replaces the first waiting widget.
     */
    companion object requests {
        private var pending: ImageWidget? = null

        fun takePhotoRequestCode(): Int = 301
        fun pickImageRequestCode(): Int = 302
        fun permissionRequestCode(): Int = 303

        /** Takes the photo that waited for the camera permission, once it is granted. */
        fun onPermissionResult(activity: Activity) {
            // pending is cleared before the check, so a waiting photo is attempted at most once;
            // if the permission is still missing, nothing happens.
            val widget = pending ?: return
            pending = null
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                widget.takePhoto()
            }
        }
    }

    init {
        orientation = VERTICAL
        tvTitle.text = spec.title
        ivImage.setBackgroundColor(Color.LTGRAY)
        // Fixed preview height of 120 converted through dpToPx; the width follows the parent.
        ivImage.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(activity, 120))
        ivImage.scaleType = ImageView.ScaleType.FIT_CENTER
        // Tapping does nothing until bytes exist, because showImage returns early without them.
        ivImage.setOnClickListener { showImage() }
        val buttons = LinearLayout(activity)
        val btnPhoto = Button(activity)
        btnPhoto.text = "Сфотографировать"
        btnPhoto.setOnClickListener { takePhoto() }
        val btnPick = Button(activity)
        btnPick.text = "Выбрать"
        btnPick.setOnClickListener { pickImage() }
        buttons.addView(btnPhoto)
        buttons.addView(btnPick)
        tvRemark.setTextColor(Color.RED)
        tvRemark.visibility = GONE
        addView(tvTitle)
        addView(ivImage)
        addView(buttons)
        addView(tvRemark)
    }

    private fun takePhoto() {
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Without camera permission the widget is remembered and an explanation screen starts
            // with code 303; the photo is taken later from onPermissionResult.
            pending = this
            activity.startActivityForResult(Intent(activity, frmRuntimePermissionInfo::class.java), permissionRequestCode())
            return
        }
        // Every widget writes to the same file in filesDir, so only one capture can be under way
        // at a time; imageIndex tells the host which widget the result belongs to.
        val file = File(activity.filesDir, "register_photo.jpg")
        activity.imageIndex = index
        // getUriForFile needs a FileProvider whose authority is the package name and which covers
        // filesDir; the URI string is kept on the activity because the camera result arrives
        // there.
        activity.currentPhotoPath = FileProvider.getUriForFile(activity, activity.packageName, file).toString()
        // The camera writes the full image to EXTRA_OUTPUT, and the write-grant flag lets the
        // camera app write through that content URI.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse(activity.currentPhotoPath))
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        activity.startActivityForResult(intent, takePhotoRequestCode())
    }

    private fun pickImage() {
        // Any image picker may answer; the result comes to the host with code 302, matched to this
        // widget through imageIndex.
        activity.imageIndex = index
        activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), pickImageRequestCode())
    }

    private fun showImage() {
        // Each tap rewrites one shared cache file and passes its file URI string to the viewer.
        val bytes = jpeg ?: return
        val file = File(activity.cacheDir, "register_view.jpg")
        file.writeBytes(bytes)
        activity.startActivity(Intent(activity, frmRegisterPhotoViewer::class.java)
            .putExtra(frmRegisterPhotoViewer.getFilePathKey(), Uri.fromFile(file).toString()))
    }

    fun getIvImage(): ImageView = ivImage

    /**
     * The bitmap is re-encoded as JPEG at quality 90, so getData sends these bytes rather than the
     * original file. loaded is left unchanged; setData follows with setImageLoaded(true).
     */
    fun setImage(bitmap: Bitmap) {
        ivImage.setImageBitmap(bitmap)
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
        jpeg = stream.toByteArray()
    }

    fun setImageLoaded(loaded: Boolean) {
        this.loaded = loaded
    }

    /**
     * Only resets the title colour; a remark stays visible once set.
     */
    override fun clearError() {
        tvTitle.setTextColor(Color.BLACK)
    }

    override fun getErrorMessage(): String {
        // Tests the loaded flag rather than the bytes; the trailing ", " lets messages of several
        // elements be joined by concatenation.
        if (spec.required && !loaded) {
            tvTitle.setTextColor(Color.RED)
            return "${spec.title}, "
        }
        return ""
    }

    /**
     * With no image the data is an empty string; NO_WRAP keeps the base64 on one line.
     */
    override fun getData(): ElementData =
        ElementData(spec.id, jpeg?.let { Base64.encodeToString(it, Base64.NO_WRAP) } ?: "")

    fun setData(e: ElementData) {
        // Data that is not a non-empty String is ignored, as are bytes BitmapFactory cannot decode
        // (it returns null), leaving the current image as it is.
        val text = e.data as? String
        if (text.isNullOrEmpty()) return
        val bytes = Base64.decode(text, Base64.NO_WRAP)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let {
            setImage(it)
            setImageLoaded(true)
        }
    }

    fun setRemark(remark: String) {
        tvRemark.text = remark
        tvRemark.visibility = VISIBLE
    }
}
