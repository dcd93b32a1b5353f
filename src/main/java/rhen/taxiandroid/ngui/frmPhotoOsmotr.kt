/*
 * Runs a camera-based photo inspection screen. It loads a list of required shots with hints, lets
 * the user capture, review and retake each one, and uploads them all in chunks. An integer mode
 * plus action codes drive every transition through doAction, which ends each call by posting
 * updateControlsForMode to restyle the buttons and panels. Captured JPEGs go from the Camera
 * callbacks into photoBuffer, then are resized into photoList, which PreviewGridAdapter shares,
 * and on success are copied into session.photoBuffer before the activity finishes. The camera is
 * opened in onResume or surfaceCreated, swapped by switchCamera, and released in onPause.
 */
package rhen.taxiandroid.ngui

import android.app.AlertDialog
import android.app.ProgressDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Camera
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.res.HideScreenAction
import app.res.RefreshScreenAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rhen.taxiandroid.ngui.databinding.FrmphotoosmotrBinding
import rhen.taxiandroid.protocol.PhotoRecord
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Implements the surface, click, picture and autofocus callbacks itself, so the camera and the
 * preview surface report straight back into the mode logic here.
 */
class frmPhotoOsmotr : BaseActivity<FrmphotoosmotrBinding>(FrmphotoosmotrBinding::inflate), SurfaceHolder.Callback, View.OnClickListener, Camera.PictureCallback, Camera.AutoFocusCallback {
    /**
     * Raw JPEG from the last onPictureTaken. It is cleared before each shot and on retake, and
     * moves into photoList only when the shot is accepted.
     */
    private var photoBuffer: ByteArray? = null
    private var camera: Camera? = null
    private lateinit var previewView: SurfaceView
    private lateinit var surfaceHolder: SurfaceHolder
    private lateinit var displayMetrics: DisplayMetrics
    private lateinit var previewAdapter: PreviewGridAdapter
    /**
     * Byte index reached by sendPhotoBytes on the IO thread; posted progress updates read it
     * whenever they run on the main thread.
     */
    private var uploadOffset: Int = 0
    /**
     * Index of the open camera; switchCamera toggles only between 0 and 1.
     */
    private var cameraId: Int = 0
    /**
     * Holds one of the MODE_ constants; updateControlsForMode compares it against their raw
     * values.
     */
    private var mode: Int = MODE_IDLE
    private val mainHandler = Handler()
    private val logger = logging.LoggerFactory.getLogger(frmPhotoOsmotr::class.java)
    private var progressDialog: ProgressDialog? = null
    private var flashMode: String = Camera.Parameters.FLASH_MODE_AUTO
    /**
     * One entry per hint from the session, in hint order. selectedIndex points into it, and after
     * loadPreviews the grid adapter holds this same list instance.
     */
    private var photoList: MutableList<PhotoData> = mutableListOf()
    /**
     * Supported flash modes in the fixed order off, on, auto, as filled by loadFlashModes.
     */
    private var flashModes: MutableList<String> = mutableListOf()
    private var selectedIndex: Int = 0
    /**
     * Holds the longer display side, so the layout is sized as landscape; screenHeight holds the
     * shorter side.
     */
    private var screenWidth: Int = 0
    private var screenHeight: Int = 0
    private val flashClickListener =
        View.OnClickListener {
            // With only one supported mode there is nothing to cycle to.
            if (flashModes.size == 1) {
                return@OnClickListener
            }
            // Steps to the next supported mode and wraps around. With [off, on, auto] and auto
            // current, index 2 + 1 = 3 is past the end, so off is chosen. A mode missing from the
            // list gives -1 + 1 = 0, the first entry.
            var nextFlash = flashModes.indexOf(flashMode) + 1
            if (nextFlash <= flashModes.size - 1) {
                flashMode = flashModes[nextFlash]
            } else {
                flashMode = flashModes[0]
            }
            // The icon is updated before the parameters are pushed, and applyFlashMode ignores
            // camera errors, so the icon shows the chosen mode either way.
            updateFlashIcon()
            applyFlashMode()
        }
    /**
     * Shows the upload progress dialog. msg.arg1 is the total size in kilobytes from sendPhotos,
     * which matches the kilobyte progress that sendPhotoBytes posts.
     */
    private val sendHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            val waitDialog = ProgressDialog(this@frmPhotoOsmotr, ProgressDialog.THEME_HOLO_LIGHT)
            waitDialog.setProgressStyle(1)
            waitDialog.setMessage("Отправка фотографии...")
            waitDialog.progress = 0
            waitDialog.max = msg.arg1
            waitDialog.setCancelable(false)
            waitDialog.show()
            progressDialog = waitDialog
        }
    }
    /**
     * Dismisses whatever progress dialog is open and forgets it. It runs after an upload and in
     * onStop, and does nothing when no dialog is shown.
     */
    private val dismissHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            progressDialog?.dismiss()
            progressDialog = null
        }
    }

    /**
     * Declares the byte sizes through savePhotoSizes first, and sends chunks only if that returns
     * true. confirmPhotos runs in both cases, and its result is what this returns.
     */
    private suspend fun uploadPhotoDataSuspend(photoList: List<PhotoData>): Boolean {
        val sizeList = mutableListOf<Int>()
        // Collects each size in list order while summing. Photos of 40000 and 52000 bytes give
        // sizeList [40000, 52000] and total 92000.
        val total = photoList.sumOf {
            sizeList.add(it.bytes!!.size)
            it.bytes.size
        }
        // RefreshScreenAction runs on the main dispatcher before the IO work. HideScreenAction
        // sits in finally, so it runs on every exit, including an exception from the session.
        withContext(Dispatchers.Main, RefreshScreenAction(false, this@frmPhotoOsmotr))
        try {
            return withContext(Dispatchers.IO) {
                if (session.savePhotoSizes(sizeList)) {
                    photoList.forEach { photo ->
                        val index = photoList.indexOf(photo)
                        sendPhotoBytes(photo.bytes!!, index)
                    }
                }
                session.confirmPhotos(total)
            }
        } finally {
            withContext(Dispatchers.Main, HideScreenAction(false, this@frmPhotoOsmotr))
        }
    }

    /**
     * Pairs a session hint record with its captured JPEG; bytes is null or empty until that slot
     * has a shot.
     */
    private class PhotoData(
        val record: PhotoRecord,
        val bytes: ByteArray?
    )

    /**
     * Acts only in preview mode with more than one camera. The current camera is stopped and
     * released before the other is opened, and flash options are reloaded because the new camera
     * may support different ones.
     */
    private fun switchCamera() {
        if (mode == 1 && Camera.getNumberOfCameras() > 1) {
            camera!!.stopPreview()
            camera!!.release()
            cameraId = if (cameraId == 0) {
                1
            } else {
                0
            }
            camera = Camera.open(cameraId)
            setupFlashMode()
            // Preview restarts on the same surface holder.
            try {
                camera!!.setPreviewDisplay(surfaceHolder)
                camera!!.startPreview()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
    /**
     * Only auto, off and on have icons; any other mode leaves the current icon in place.
     */
    private fun updateFlashIcon() {
        when (flashMode) {
            Camera.Parameters.FLASH_MODE_AUTO -> binding.flashButton.setCompoundDrawablesWithIntrinsicBounds(
                resources.getDrawable(
                    R.drawable.flash_auto_icon
                ), null, null, null
            )
            Camera.Parameters.FLASH_MODE_OFF -> binding.flashButton.setCompoundDrawablesWithIntrinsicBounds(
                resources.getDrawable(
                    R.drawable.flash_off_icon
                ), null, null, null
            )
            Camera.Parameters.FLASH_MODE_ON -> binding.flashButton.setCompoundDrawablesWithIntrinsicBounds(
                resources.getDrawable(
                    R.drawable.flash_on_icon
                ), null, null, null
            )
        }
    }

    /**
     * Restyles the UI for the current mode. doAction posts this method, so it runs after each
     * transition has finished.
     */
    private fun updateControlsForMode() {
        // A single-photo inspection skips the grid. Idle with one slot jumps straight into
        // preview, and the nested doAction posts this method again to draw mode 1.
        if (mode == 0 && photoList.size == 1) {
            mode = 1
            doAction(1)
        } else if (mode == 4 || mode == 0) {
            binding.actionButton.text = "ОТПРАВИТЬ"
            binding.actionButton.setCompoundDrawablesWithIntrinsicBounds(
                null,
                resources.getDrawable(R.drawable.check_icon),
                null,
                null
            )
            binding.backButton.text = "ОТМЕНА"
            previewAdapter.notifyDataSetChanged()
            binding.gridView.visibility = View.VISIBLE
            binding.previewImage.visibility = View.INVISIBLE
        } else if (mode == 1) {
            binding.gridView.visibility = View.INVISIBLE
            binding.actionButton.text = "СДЕЛАТЬ ФОТО"
            binding.actionButton.setCompoundDrawablesWithIntrinsicBounds(
                null,
                resources.getDrawable(R.drawable.camera_icon),
                null,
                null
            )
            binding.backButton.text = "НАЗАД"
            binding.hintText.text = photoList[selectedIndex].record.hint
            if (binding.hintText.text.toString().length == 0) {
                binding.hintText.visibility = View.GONE
            } else {
                binding.hintText.visibility = View.VISIBLE
            }
            binding.rejectionText.visibility = View.INVISIBLE
            binding.secondaryButton.visibility = View.VISIBLE
            binding.previewImage.visibility = View.INVISIBLE
        } else if (mode == 3) {
            binding.gridView.visibility = View.INVISIBLE
            if (photoList.size == 1) {
                binding.actionButton.text = "ОТПРАВИТЬ"
            } else {
                binding.actionButton.text = "ОК"
            }
            binding.actionButton.setCompoundDrawablesWithIntrinsicBounds(
                null,
                resources.getDrawable(R.drawable.check_icon),
                null,
                null
            )
            binding.backButton.text = "НАЗАД"
            binding.rejectionText.visibility = View.INVISIBLE
            binding.secondaryButton.visibility = View.INVISIBLE
            binding.previewImage.visibility = View.VISIBLE
            binding.actionButton.isEnabled = true
            binding.backButton.isEnabled = true
            binding.secondaryButton.isEnabled = true
        } else if (mode == 6) {
            binding.actionButton.isEnabled = false
            binding.backButton.isEnabled = false
            binding.secondaryButton.isEnabled = false
        } else if (mode == 5) {
            binding.gridView.visibility = View.INVISIBLE
            binding.actionButton.text = "ПЕРЕСНЯТЬ"
            binding.actionButton.setCompoundDrawablesWithIntrinsicBounds(
                null,
                resources.getDrawable(R.drawable.retake_icon),
                null,
                null
            )
            binding.backButton.text = "НАЗАД"
            binding.secondaryButton.visibility = View.INVISIBLE
            binding.previewImage.visibility = View.VISIBLE
            binding.hintText.text = photoList[selectedIndex].record.hint
            binding.rejectionText.text = photoList[selectedIndex].record.rejectionReason
            if (!TextUtils.isEmpty(binding.rejectionText.text.toString())) {
                binding.rejectionText.visibility = View.VISIBLE
            }
        }
    }

    private fun loadFlashModes() {
        // Does nothing without an open camera. If the camera reports no list, flashModes is left
        // empty and the icon untouched.
        if (this.camera == null) {
        } else {
            this.flashModes.clear()
            val modes = this.camera!!.parameters.supportedFlashModes
            if (modes != null) {
                if (modes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                    this.flashModes.add(Camera.Parameters.FLASH_MODE_OFF)
                }

                if (modes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                    this.flashModes.add(Camera.Parameters.FLASH_MODE_ON)
                }

                // Without auto support, the current mode falls back to off.
                if (modes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                    this.flashModes.add(Camera.Parameters.FLASH_MODE_AUTO)
                } else {
                    this.flashMode = Camera.Parameters.FLASH_MODE_OFF
                }

                this.updateFlashIcon()
            }
        }
    }

    private fun setupFlashMode() {
        // Must run after every camera open, because the button visibility and the applied mode
        // depend on that camera.
        this.loadFlashModes()
        if (!this.supportsFlash()) {
            this.binding.flashButton.visibility = View.GONE
        } else {
            this.binding.flashButton.visibility = View.VISIBLE
            this.applyFlashMode()
        }
    }

    private fun addPhotoToList() {
        logger.debug("addPhotoToList called")
        // Replaces the selected slot with a record that keeps only the hint, plus the photo scaled
        // to 640x480. Nothing changes if no picture arrived. The adapter shares photoList, so the
        // grid shows the new entry at its next redraw.
        if (photoBuffer == null) {
            logger.info("addPhotoToList - bufPhoto == null ")
        }
        photoBuffer?.let { photo ->
            logger.debug("addPhotoToList - bufPhoto =! null")
            photoList[selectedIndex] =
                PhotoData(
                    PhotoRecord(photoList[selectedIndex].record.hint, null, ""),
                    resizePhoto(photo, 480, 640)
                )
        }
    }

    private fun applyFlashMode() {
        // Pushes flashMode to the camera. Setting parameters can throw on unsupported values; the
        // error is ignored and the camera keeps its previous settings.
        this.camera?.let { camera ->
            val params = camera.parameters
            params.flashMode = flashMode
            try {
                camera.parameters = params
            } catch (_: Exception) {}
        }
    }

    // Переход между режимами экрана по действию пользователя или камеры
    private fun doAction(actionCode: Int) {
        // action is a var because accepting the only photo turns into ACTION_SEND within the same
        // call.
        var action = actionCode
        logger.debug("doAction action=$action, currentmode=$mode")
        // ACTION_START outside preview resets to idle, as in the first call from loadPreviews. In
        // preview it falls through and restarts the preview instead.
        if (action == ACTION_START && mode != MODE_PREVIEW) {
            mode = MODE_IDLE
        } else if (mode != MODE_IDLE && mode != MODE_PHOTO) {
            if (mode == MODE_PREVIEW) {
                if (action == ACTION_START) {
                    camera?.startPreview()
                    photoBuffer = null
                }
                // With one slot there is no grid to return to, so cancel hands back to the
                // session's current state. Otherwise the preview stops and the grid returns.
                if (action == ACTION_CANCEL) {
                    if (photoList.size == 1) {
                        logger.debug("CatchError 23 MODE_PREVIEW  OldState = " + session.currentState().mainState + ",OldSubState = " + session.currentState().subState)
                        session.restoreState(session.currentState().mainState, session.currentState().subState)
                    } else {
                        camera?.stopPreview()
                        mode = MODE_IDLE
                    }
                }
                // Auto and macro focus modes focus first and shoot from onAutoFocus; other focus
                // modes shoot at once. Mode 6 keeps the buttons disabled meanwhile.
                if (action == ACTION_SHOT) {
                    photoBuffer = null
                    camera?.let { camera2 ->
                        logger.debug("camera.focusmode=${camera2.parameters.focusMode}")
                        mode = MODE_CAPTURING
                        if (camera2.parameters.focusMode == Camera.Parameters.FOCUS_MODE_AUTO || camera2.parameters.focusMode == Camera.Parameters.FOCUS_MODE_MACRO) {
                            camera2.autoFocus(this)
                        } else {
                            camera2.takePicture(null, null, this)
                        }
                    }
                }
                if (action == ACTION_PICTURE_TAKEN) {
                    mode = MODE_PHOTO
                }
            } else if (mode == MODE_REVIEW) {
                // Shows the stored photo stretched to the full screen size.
                if (action == ACTION_SHOW) {
                    val bytes = photoList[selectedIndex].bytes!!
                    val btm = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    binding.previewImage.setImageBitmap(
                        Bitmap.createScaledBitmap(btm, screenWidth, screenHeight, false))
                }
                if (action == ACTION_CANCEL) {
                    mode = MODE_IDLE
                }
                // Retake restarts the preview for the same slot. The stored photo stays until a
                // new shot is accepted.
                if (action == ACTION_RETAKE) {
                    mode = MODE_PREVIEW
                    camera?.startPreview()
                    photoBuffer = null
                }
            }
        } else {
            // This branch covers idle and photo modes.
            if (action == ACTION_ACCEPT && mode == MODE_PHOTO) {
                addPhotoToList()
                if (photoList.size == 1) {
                    action = ACTION_SEND
                } else {
                    mode = MODE_IDLE
                }
            }

            // In photo mode, cancel drops back to the grid without storing the shot; in idle it
            // asks before leaving.
            if (action == ACTION_CANCEL) {
                if (mode == MODE_PHOTO) {
                    mode = MODE_IDLE
                } else if (mode == MODE_IDLE) {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Выйти?")
                        .setMessage("Завершить процесс прохождения фотоосмотра? Все накопленные данные будут утеряны.")
                        .setCancelable(true).setPositiveButton(
                            "Выход"
                        ) { _, _ ->
                            session.restoreState(session.currentState().mainState, session.currentState().subState)
                        }
                        .setNegativeButton("Отмена", null)
                    val alert = builder.create()
                    alert.show()
                }
            }
            // Shows the raw capture scaled to the screen before it is accepted.
            if (action == ACTION_PICTURE_TAKEN) {
                val photo = photoBuffer!!
                val btm = BitmapFactory.decodeByteArray(photo, 0, photo.size)
                binding.previewImage.setImageBitmap(
                    Bitmap.createScaledBitmap(btm, screenWidth, screenHeight, false))
            }
            if (action == ACTION_SEND) {
                sendPhotos()
            }
            if (action == ACTION_FAILED) {
                Toast.makeText(this,"Фотография не отправлена, попробуйте еще раз!",Toast.LENGTH_SHORT).show()
            }
            // Copies every slot's bytes, in order, into the session buffer that
            // buildPhotoDataFromHints reads on the next visit, then closes the screen.
            if (action == ACTION_SUBMIT) {
                val photoBuffer = session.photoBuffer.list()
                photoBuffer.clear()
                for (i in photoList.indices) {
                    photoBuffer.add(photoList[i].bytes!!)
                }
                finish()
            }
        }

        logger.debug("doAction finishmode=$mode")
        // Posted rather than called directly, so the UI update runs after this call returns,
        // including when doAction is reached from a camera callback.
        mainHandler.post { updateControlsForMode() }
    }

    private fun buildPhotoDataFromHints(photoHintList: List<PhotoRecord>?): MutableList<PhotoData> {
        // Pairs hints with buffered photos by position. With 3 hints and 2 stored buffers the
        // third slot gets null bytes, and a null hint list yields an empty list.
        val photoBuffer = session.photoBuffer.list()
        val photoDataList = mutableListOf<PhotoData>()
        photoHintList?.indices?.forEach { index ->
            val bytes = if (photoBuffer.size > index) photoBuffer[index] else null
            photoDataList.add(PhotoData(photoHintList[index], bytes))
        }
        return photoDataList
    }

    private fun supportsFlash(): Boolean {
        // Returns false without a camera, without a current flash mode, with no supported list, or
        // when the only supported mode is "off".
        if (camera == null) {
            return false
        }
        val params = camera!!.parameters
        if (params.flashMode == null) {
            return false
        } else {
            val supportedModes = params.supportedFlashModes
            return if (supportedModes != null && !supportedModes.isEmpty()) !(supportedModes.size == 1 && supportedModes[0] == "off") else false
        }
    }

    private fun loadPreviews() {
        // Fetches the hint list on IO between the show and hide screen actions; the hide action is
        // in finally, so it also runs when the fetch fails.
        lifecycleScope.launch {
            withContext(Dispatchers.Main, RefreshScreenAction(true, this@frmPhotoOsmotr))
            val photoHintList = try {
                withContext(Dispatchers.IO) { session.lastPhotoOsmotrResponse()?.photoHintList }
            } finally {
                withContext(Dispatchers.Main, HideScreenAction(true, this@frmPhotoOsmotr))
            }
            // photoList and the adapter now share one list, so later in-place replacements show up
            // in the grid.
            photoList = buildPhotoDataFromHints(photoHintList)
            previewAdapter.setPhotoData(photoList)
            doAction(ACTION_START)
            // Tapping an empty slot opens the camera preview for its hint; tapping a filled slot
            // opens review mode with the stored photo.
            binding.gridView.setOnItemClickListener { adapterView, view, i, l ->
                selectedIndex = i
                if (photoList[selectedIndex].bytes == null || photoList[selectedIndex].bytes!!.size == 0) {
                    mode = MODE_PREVIEW
                    doAction(ACTION_START)
                } else {
                    mode = MODE_REVIEW
                    doAction(ACTION_SHOW)
                }
            }
        }
    }

    private fun openCamera(): Camera? {
        // Opens the first back-facing camera. A front-facing one is used only when no back camera
        // exists, and null is returned when neither is found. cameraId is set to the opened index.
        val cameraCount = Camera.getNumberOfCameras()
        val cameraInfo = Camera.CameraInfo()
        var frontCameraId: Int? = null

        for (i in 0 until cameraCount) {
            Camera.getCameraInfo(i, cameraInfo)

            when (cameraInfo.facing) {
                Camera.CameraInfo.CAMERA_FACING_BACK -> {
                    cameraId = i
                    return Camera.open(i)
                }
                Camera.CameraInfo.CAMERA_FACING_FRONT -> frontCameraId = i
            }
        }

        return frontCameraId?.let {
            cameraId = it
            Camera.open(it)
        }
    }

    // Отправка фотографии частями по 5120 байт
    private fun sendPhotoBytes(bufPhoto: ByteArray, numPhoto: Int) {
        // Splits the photo into 5120-byte chunks numbered from 1; 12000 bytes go out as 5120, 5120
        // and 1760. A new buffer is allocated at the start and whenever the current one fills,
        // sized to the remaining bytes for the last chunk. Empty input sends nothing.
        val length = bufPhoto.size
        var chunk = ByteArray(0)
        var chunkPos = 0
        var chunkNumber = 0
        for (i in 0 until length) {
            uploadOffset = i
            // At each boundary the filled chunk is sent first, then the next buffer is allocated.
            if (chunkPos == 0 || chunkPos == 5120) {
                if (chunk.size > 0) {
                    chunkNumber++
                    session.sendPhotoChunk(chunk, chunkNumber, numPhoto)
                    // Progress is posted in kilobytes to match the dialog maximum set from
                    // sendPhotos.
                    mainHandler.post { progressDialog?.progress = uploadOffset / 1024 }
                }
                val remaining = length - i
                chunk = if (remaining <= 5120) {
                    ByteArray(remaining)
                } else {
                    ByteArray(5120)
                }
                chunkPos = 0
            }
            chunk[chunkPos] = bufPhoto[i]
            chunkPos++
        }
        // The last chunk never reaches a boundary inside the loop, so it is sent here.
        if (chunk.size > 0) {
            chunkNumber++
            session.sendPhotoChunk(chunk, chunkNumber, numPhoto)
            mainHandler.post { progressDialog?.progress = uploadOffset / 1024 }
        }
    }

    override fun onAutoFocus(success: Boolean, camera: Camera) {
        logger.debug("onAutoFocus called")
        // The mode check makes this shoot only once even if autofocus reports more than once.
        // success is not checked, so a failed focus still takes the picture.
        if (mode != MODE_FOCUSING) {
            mode = MODE_FOCUSING
            updateControlsForMode()
            camera.takePicture(null, null, this)
        }
    }

    override fun onClick(view: View) {
    }

    fun onClickBtnShot(view: View) {
        // Main button. In preview it shoots, in photo it accepts, in review it retakes, and in
        // idle it sends only when every slot has bytes; otherwise it warns at the first empty slot
        // and returns.
        if (mode == MODE_PREVIEW) {
            doAction(ACTION_SHOT)
        } else if (mode == MODE_PHOTO) {
            doAction(ACTION_ACCEPT)
        } else if (mode == MODE_IDLE) {
            for (photo in photoList) {
                if (photo.bytes != null && photo.bytes.size != 0) {
                    continue
                }
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Предупреждение")
                    .setMessage("Для отправки фотографий необходимо сделать все снимки")
                    .setCancelable(true).setPositiveButton("Ок", null)
                builder.create().show()
                return
            }
            doAction(ACTION_SEND)
        } else if (mode == MODE_REVIEW) {
            doAction(ACTION_RETAKE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Clearing the camera makes onResume or surfaceCreated open one.
        camera = null

        val prefs = (applicationContext as TaxiApplication).prefs
        val originalOrientation = prefs.screenOrientation
        // screenOrientation is 1 only while super.onCreate runs, and is restored right after it.
        prefs.screenOrientation = 1

        // Window flags and features are set before super.onCreate, because requestWindowFeature is
        // only accepted before content is added.
        this.window
            .addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        prefs.screenOrientation = originalOrientation

        this.displayMetrics = DisplayMetrics()
        val display = this.windowManager.defaultDisplay
        display.getMetrics(this.displayMetrics)
        // Portrait metrics of 720x1280 give screenWidth 1280 and screenHeight 720.
        if (this.displayMetrics.widthPixels > this.displayMetrics.heightPixels) {
            this.screenWidth = this.displayMetrics.widthPixels
            this.screenHeight = this.displayMetrics.heightPixels
        } else {
            this.screenWidth = this.displayMetrics.heightPixels
            this.screenHeight = this.displayMetrics.widthPixels
        }

        // Hint and rejection texts may take at most half the screen width.
        this.binding.hintText.maxWidth = this.screenWidth / 2
        this.binding.rejectionText.maxWidth = this.screenWidth / 2

        previewView = findViewById(R.id.previewSurface)
        surfaceHolder = this.previewView.holder
        surfaceHolder.addCallback(this)
        surfaceHolder.setType(3)

        // The shot button here switches cameras; photo capture goes through onClickBtnShot.
        binding.shotButton.setOnClickListener { this.switchCamera() }
        binding.flashButton.setOnClickListener(this.flashClickListener)
        binding .gridView.numColumns = 3
        // Created after screenWidth is set, since the adapter computes its cell size at
        // construction; the 3 matches the grid's column count.
        this.previewAdapter = PreviewGridAdapter(3)
        binding.gridView.adapter = this.previewAdapter
        loadPreviews()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The back key is consumed and does nothing; leaving goes through the cancel button and
        // its confirmation.
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onPause() {
        logger.debug("onPause called")
        super.onPause()
        // Releasing frees the camera while paused; setting it to null tells onResume or
        // surfaceCreated to reopen it.
        if (camera != null) {
            logger.debug("camera release")
            camera?.let { camera ->
                camera.stopPreview()
                camera.release()
            }
            camera = null
        }
    }

    override fun onPictureTaken(data: ByteArray?, camera: Camera) {
        // Copies the JPEG and switches to photo mode, so doAction displays it; then stops focusing
        // and plays the shutter sound.
        logger.debug("onPictureTaken called")
        photoBuffer = null
        if (data != null) {
            photoBuffer = data.clone()
        }
        mode = MODE_PHOTO
        doAction(ACTION_PICTURE_TAKEN)
        camera.cancelAutoFocus()
        TaxiApplication.getApp().soundPlayer!!.playShutter()
    }

    override fun onResume() {
        logger.debug("onResume called")
        super.onResume()
        // Reopens the camera after onPause. The surface may already exist, so the preview display
        // is attached here as well.
        if (camera == null) {
            camera = openCamera()
            setupFlashMode()
            try {
                camera?.setPreviewDisplay(surfaceHolder)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    override fun onStop() {
        logger.debug("onStop called")
        // Dismisses any open upload dialog before the activity stops.
        this.dismissHandler.sendEmptyMessage(0)
        super.onStop()
    }

    fun onbtnClickCancel(view: View) {
        doAction(ACTION_CANCEL)
    }



    fun resizePhoto(input: ByteArray, newHeight: Int, newWidth: Int): ByteArray {
        // Scales each axis separately to the target and recompresses as JPEG at quality 70; note
        // the height comes before the width. A 1280x960 input gets factors 0.5 and 0.5 and becomes
        // 640x480, while an input that is not 4:3 gets stretched. Undecodable input is returned
        // unchanged.
        val image = BitmapFactory.decodeByteArray(input, 0, input.size)
        if (image == null) {
            logger.info("PhotoResizer. BitmapFactory.decodeByteArray failed !")
            return input
        }
        var newbitmap: Bitmap? = null

        val width = image.width
        val height = image.height
        val scaleWidth = newWidth.toFloat() / width
        val scaleHeight = newHeight.toFloat() / height
        val matrix = Matrix()
        matrix.postScale(scaleWidth, scaleHeight)
        newbitmap = Bitmap.createBitmap(image, 0, 0, width, height, matrix, false)
        val stream = ByteArrayOutputStream()
        newbitmap!!.compress(Bitmap.CompressFormat.JPEG, 70, stream)
        logger.info("PhotoResizer. Success")
        return stream.toByteArray()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Opens the camera if needed and attaches the preview. It then requests 640x480 pictures,
        // JPEG quality 70 and no rotation, ignoring rejected parameters, and ends with
        // ACTION_START so the mode logic sets up the screen.
        logger.debug("surfaceCreated")
        try {
            if (camera == null) {
                logger.debug("camera=null")
                camera = openCamera()
                setupFlashMode()
            }
            camera!!.setPreviewDisplay(holder)
        } catch (e: IOException) {
        }

        val parameters = camera!!.parameters
        parameters.setPictureSize(640, 480)
        parameters.setJpegQuality(70)
        parameters.setJpegThumbnailQuality(1)
        parameters.setRotation(0)
        try {
            camera!!.parameters = parameters
        } catch (_: Exception) {}
        doAction(ACTION_START)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
    }

    fun sendPhotos() {
        // Each photo's size is rounded down to kilobytes, so 50000 bytes counts as 48. The dialog
        // is shown, the upload runs, and the dialog is dismissed. Then the screen submits on
        // success or posts a failure toast.
        logger.debug("onSendPhoto called")
        lifecycleScope.launch {
            val msg = mainHandler.obtainMessage()
            var totalLength = 0
            photoList.forEach {
                totalLength += (it.bytes!!.size / 1024)
            }
            msg.arg1 = totalLength
            sendHandler.sendMessage(msg)
            val result = uploadPhotoDataSuspend(photoList)
            dismissHandler.sendEmptyMessage(0)
            if(result) {
                doAction(ACTION_SUBMIT)
            } else {
                mainHandler.post { doAction(ACTION_FAILED) }
            }
        }
    }

    /**
     * Each cell shows one slot. The cell size comes from screenWidth at construction, so the
     * adapter must be created after onCreate sets it.
     */
    private inner class PreviewGridAdapter(private val columns: Int) : BaseAdapter() {
        private var items: MutableList<PhotoData> = mutableListOf()
        private val itemWidth: Int = screenWidth / columns
        /**
         * With screenWidth 1280 and 3 columns, each cell is 426 wide and 426 / 4 * 3 = 318 high,
         * using integer division.
         */
        private val itemHeight: Int = (screenWidth / columns) / 4 * 3

        override fun getItem(position: Int): PhotoData {
            return items[position]
        }

        override fun getItemId(position: Int): Long {
            // Every item reports id 0.
            return 0
        }

        fun setPhotoData(photoList: MutableList<PhotoData>) {
            // Stores the reference, not a copy; redraws come from notifyDataSetChanged in
            // updateControlsForMode.
            items = photoList
        }

        override fun getCount(): Int {
            return items.size
        }

        private fun dpToPx(dp: Int): Int {
            // The density factor uses integer division: 480 dpi gives 3, so 16 dp becomes 48 px,
            // while 240 dpi gives 1.
            return dp * (displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled views keep their layout params; new ones get the cell size.
            var itemView = convertView ?: layoutInflater.inflate(R.layout.photo_grid_item, parent, false).apply {
                layoutParams = AbsListView.LayoutParams(itemWidth, itemHeight)
            }
            val imageView = itemView.findViewById<ImageView>(R.id.itemImage)
            val emptyView = itemView.findViewById<ImageView>(R.id.emptyOverlay)
            val statusView = itemView.findViewById<ImageView>(R.id.statusIcon)
            val captionView = itemView.findViewById<TextView>(R.id.hintLabel)

            captionView.text = getItem(position).record.hint

            val imageParams = imageView.layoutParams

            // The image is inset by 16 dp from the cell on each axis.
            imageParams.width = itemWidth - dpToPx(16)
            imageParams.height = itemHeight - dpToPx(16)

            imageView.layoutParams = imageParams

            // Только для последнего ряда + погрешность
            val photoModulus = (items.size - 1) % columns + 1
            // photoModulus is how many cells the last row holds. With 7 items and 3 columns it is
            // 1 and error = 5 - position, negative only for position 6. With 6 items it is 3 and
            // error is negative for positions 3 to 5.
            val error = items.size - 1 - photoModulus - position
            val rowParams = itemView.layoutParams
            // добавить высоту нижней панели; any other row, a recycled last-row cell too, gets the
            // plain height
            rowParams.height = if (error < 0) itemHeight + binding.footerView.height else itemHeight
            itemView.layoutParams = rowParams
                // The status icon is cleared first because views are reused.
                statusView.setImageDrawable(null)
            if (getItem(position).bytes != null) {

                // A null acceptance flag leaves no status icon; true shows a check and false a
                // rejected mark.
                getItem(position).record.isAccepted?.let { accepted ->
                        if (accepted) {
                            statusView.setImageDrawable(resources.getDrawable(R.drawable.check_icon))
                        } else {
                            statusView.setImageDrawable(resources.getDrawable(R.drawable.rejected_icon))
                        }
                    }

                // The thumbnail is decoded and scaled again on every bind.
                val btm = BitmapFactory.decodeByteArray(getItem(position).bytes, 0, getItem(position).bytes!!.size)
                imageView.setImageBitmap(Bitmap.createScaledBitmap(btm, itemWidth,
                    itemHeight, false))
                emptyView.visibility = View.INVISIBLE
            } else {
                // Empty slots show a placeholder under a visible overlay.
                imageView.setImageResource(R.drawable.placeholder_icon)
                emptyView.visibility = View.VISIBLE
            }
            return itemView
        }
    }

    companion object {
        /**
         * Screen modes; updateControlsForMode matches the same values as raw numbers.
         */
        private const val MODE_IDLE = 0
        private const val MODE_PREVIEW = 1
        private const val MODE_FOCUSING = 2
        private const val MODE_PHOTO = 3
        private const val MODE_GRID = 4
        private const val MODE_REVIEW = 5
        private const val MODE_CAPTURING = 6

        /**
         * Action codes passed to doAction.
         */
        private const val ACTION_START = 1
        private const val ACTION_CANCEL = 2
        private const val ACTION_SHOT = 3
        private const val ACTION_PICTURE_TAKEN = 4
        private const val ACTION_SEND = 5
        private const val ACTION_SUBMIT = 6
        private const val ACTION_ACCEPT = 7
        private const val ACTION_FAILED = 8
        private const val ACTION_SHOW = 9
        private const val ACTION_RETAKE = 10
    }
}
