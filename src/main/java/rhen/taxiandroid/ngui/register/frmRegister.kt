/*
 * Shows one step of a multi-step registration form whose screens come from the interface
 * description in RegisterDataHolder, building a widget for each spec entry and pre-filling it with
 * saved values and server errors. Next validates the widgets and, on failure, shows an alert
 * listing what is missing; on success a worker thread merges the values into the shared holder.
 * The worker then either opens a new instance for the following step, finishes this one to go
 * back, or posts all collected data as JSON on the last step. Handlers created with the activity
 * carry results back to the UI thread, where progress dialogs are dismissed and toasts or the info
 * screen are shown. Photos taken or picked for image widgets are shrunk and re-encoded before
 * display.
 */
package rhen.taxiandroid.ngui.register

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

import java.io.ByteArrayOutputStream

import rhen.taxiandroid.ngui.R
import rhen.taxiandroid.ngui.databinding.RegisterBinding

import logging.LoggerFactory

import app.display.DisplayUtils
import app.form.CheckAgreeElement
import app.form.CheckElement
import app.form.EmailElement
import app.form.FormElement
import app.form.ImageWidget
import app.form.InputWidget
import app.form.LabelHtmlWidget
import app.form.LabelWidget
import app.form.NumberWidget
import app.form.PassportWidget
import app.form.PhoneWidget
import app.form.SelectWidget
import app.form.VehicleNumWidget
import app.form.VinElement
import app.model.AppSettings

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import rhen.taxiandroid.ngui.BaseActivity
import rhen.taxiandroid.ngui.TaxiApplication
import rhen.taxiandroid.register.RegisterDataHolder
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.result.RegisterInterfaceDescription
import rhen.taxiandroid.register.result.RegisterStatus
import rhen.taxiandroid.register.spec.Check
import rhen.taxiandroid.register.spec.CheckAgree
import rhen.taxiandroid.register.spec.Input
import rhen.taxiandroid.register.spec.InputEmail
import rhen.taxiandroid.register.spec.InputNumber
import rhen.taxiandroid.register.spec.InputPassport
import rhen.taxiandroid.register.spec.InputPhoneNumber
import rhen.taxiandroid.register.spec.InputVehicleNum
import rhen.taxiandroid.register.spec.InputVehicleVin
import rhen.taxiandroid.register.spec.Label
import rhen.taxiandroid.register.spec.LabelHtml
import rhen.taxiandroid.register.spec.LoadImage
import rhen.taxiandroid.register.spec.Select

/**
 * Each step is a separate instance of this activity, stacked one above another, so going back
 * simply finishes the current instance.
 */
class frmRegister : BaseActivity<RegisterBinding>(RegisterBinding::inflate) {

    /**
     * NEXT opens the following step, BACK closes this one, and NONE submits the whole
     * registration.
     */
    private enum class NavigationMode { NONE, NEXT, BACK }

    /**
     * One-based step number read from the launching intent, so step 1 shows screens[0] and the
     * last step equals screens.size.
     */
    private var currentStep = 0
    /**
     * Read in onActivityResult as the URI string of a captured photo, so it must be assigned
     * before a take-photo result arrives or the lateinit access throws.
     */
    lateinit var currentPhotoPath: String
    /**
     * Position in imageWidgets of the widget that receives the next camera or gallery result; it
     * matches the index each ImageWidget is given when it is built.
     */
    var imageIndex = 0

    private var progressDialog: ProgressDialog? = null
    private var alertDialog: AlertDialog? = null

    /**
     * Widgets of the current screen in description order; validation, focusing and saving all walk
     * this list.
     */
    private val formViews = ArrayList<View>()
    private val imageWidgets = ArrayList<ImageWidget>()
    private val logger = LoggerFactory.getLogger(frmRegister::class.java)
    private lateinit var interfaceDescription: RegisterInterfaceDescription

    private val analytics = TaxiApplication.getApp().tracker

    /**
     * Appended to the register_server_url string resource to form the submit endpoint.
     */
    private val sendPath = "/senddata"
    /**
     * Message.what codes understood by handler.
     */
    private val msgSuccess = 1
    private val msgError = 2
    /**
     * Shared object, so values saved by one step instance are visible to the next and to later
     * submission.
     */
    val dataHolder = RegisterDataHolder

    override fun isThemeAware() = false
    override fun isOrientationAware() = false

    /**
     * Builds the current screen's widgets, restoring each one's saved value and server error by
     * matching ids, and then attaches them to the container.
     */
    private fun addFormViews() {
        // Previously entered values are reused only when enough elements were collected
        val callerObject = ArrayList<ElementData>()
        // For example, on step 3 with only two saved elements nothing is restored and every field
        // starts empty.
        if (dataHolder.registerData.elements.size >= currentStep) {
            callerObject.addAll(dataHolder.registerData.elements)
        }

        // Spec types that have no widget fall to the else branch and are skipped without being
        // added to formViews.
        for (source in interfaceDescription.screens[currentStep - 1].views) {
            val data = findElementData(callerObject, source.id)
            val error = findErrorMessage(source.id)
            val view: View
            when (source) {
                is Label -> {
                    view = LabelWidget(this, source)
                }
                is LabelHtml -> {
                    val elementView = LabelHtmlWidget(this, source)
                    view = elementView
                }
                is Input -> {
                    val s = InputWidget(this, source)
                    if (error != null) s.setRemark(error)
                    if (data != null) s.setData(data)
                    view = s
                }
                is InputEmail -> {
                    val s = EmailElement(this, source)
                    if (error != null) s.setRemark(error)
                    if (data != null) s.setData(data)
                    view = s
                }
                is InputNumber -> {
                    val s = NumberWidget(this, source)
                    if (error != null) s.setRemark(error)
                    if (data != null) s.setData(data)
                    view = s
                }
                is InputPhoneNumber -> {
                    val s = PhoneWidget(this, source)
                    if (error != null) s.setRemark(error)
                    if (data != null) s.setData(data)
                    view = s
                }
                is InputVehicleNum -> {
                    val s = VehicleNumWidget(this, source)
                    if (error != null) s.setRemark(error)
                    if (data != null) s.setData(data)
                    view = s
                }
                is InputVehicleVin -> {
                    val s = VinElement(this, source)
                    if (error != null) s.setRemark(error)
                    if (data != null) s.setData(data)
                    view = s
                }
                is InputPassport -> {
                    val s = PassportWidget(this, source)
                    if (error != null) s.setRemark(error)
                    if (data != null) s.setData(data)
                    view = s
                }
                is Select -> {
                    val s = SelectWidget(this, source)
                    if (error != null) s.setRemark(error)
                    if (data != null) s.setData(data)
                    view = s
                }
                is LoadImage -> {
                    // The widget's index is its position in imageWidgets, which is what
                    // onActivityResult looks up through imageIndex.
                    val s = ImageWidget(this, source, imageWidgets.size)
                    if (error != null) s.setRemark(error)
                    if (data != null) s.setData(data)
                    view = s
                    imageWidgets.add(s)
                }
                is Check -> {
                    val s = CheckElement(this, source)
                    if (error != null) s.setRemark(error)
                    if (data != null) s.setData(data)
                    view = s
                }
                is CheckAgree -> {
                    val s = CheckAgreeElement(this, source)
                    if (error != null) s.setRemark(error)
                    if (data != null) s.setData(data)
                    view = s
                }
                else -> continue
            }
            formViews.add(view)
        }

        // Widgets are attached only after all of them are built, in the same order as formViews.
        for (view in formViews) {
            binding.llContainer.addView(view)
        }

        // Bottom spacer after the form elements
        val layout = LinearLayout(this)
        // Copies the template's layout params and adds 10 dp of bottom padding so the last field
        // is not flush with the screen edge.
        layout.layoutParams = binding.llTemplate.layoutParams
        layout.setPadding(0, 0, 0, DisplayUtils.dpToPx(10, resources.displayMetrics))
        binding.llContainer.addView(layout)
    }

    /**
     * Returns the concatenated error messages of all form elements, or an empty string when every
     * element is valid; clears old error marks first.
     */
    private fun collectFormValues(): String {
        resetWidgets()
        val errorMessages = StringBuilder()
        // Makes sure only the first invalid field gets focus and scrolling, while errors from all
        // fields are still collected.
        var firstViewWithError = false
        for (view in formViews) {
            if (view is FormElement) {
                val error = view.getErrorMessage()
                if (!firstViewWithError && error != "") {
                    firstViewWithError = true
                    focusInvalidField(view)
                    // Scrolls so the top edge of the invalid widget, measured within its
                    // container, comes into view.
                    binding.svContent.smoothScrollTo(0, view.top)
                }
                errorMessages.append(error)
            }
        }
        // Drop the trailing separator
        if (errorMessages.length > 2) {
            errorMessages.delete(errorMessages.length - 2, errorMessages.length)
        }
        return errorMessages.toString()
    }

    private fun hideKeyboard() {
        val inputMethodManager =
            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(
            window.decorView.windowToken, 0
        )
    }

    /**
     * Re-encodes whatever is currently displayed at quality 100; the cast requires the ImageView
     * to hold a BitmapDrawable.
     */
    private fun imageToJpegBytes(imageView: ImageView): ByteArray {
        val drawable = imageView.drawable as BitmapDrawable
        val bitmap = drawable.bitmap
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        return stream.toByteArray()
    }

    /**
     * Returns the message of the first server error with this id, or null if none matches.
     */
    private fun findErrorMessage(id: String): String? {
        for (e in dataHolder.errors) {
            if (e.id == id) return e.msg
        }
        return null
    }

    // Scales the image down to fit 2048x1536 (landscape) or 1536x2048 (portrait) and re-encodes it as JPEG
    private fun compressImage(input: ByteArray): ByteArray {
        val maxWidth: Int
        val maxHeight: Int
        val quality = 70
        val bitmap = BitmapFactory.decodeByteArray(input, 0, input.size)
        // Bytes that cannot be decoded are returned unchanged, so the caller still gets a usable
        // array.
        if (bitmap == null) {
            logger.warn("BitmapFactory.decodeByteArray failed !")
            return input
        }
        val w = bitmap.width
        val h = bitmap.height
        if (w > h) {
            maxWidth = 2048
            maxHeight = 1536
        } else {
            maxWidth = 1536
            maxHeight = 2048
        }
        var newWidth = w
        var newHeight = h
        // Example: a 4000x3000 image is landscape, width exceeds 2048, scale is 0.512, giving
        // 2048x1536; a 1000x3000 portrait one fits in width, so height becomes 2048 and width 682.
        if (w > maxWidth) {
            newWidth = maxWidth
            val scale = maxWidth.toFloat() / w.toFloat()
            newHeight = (h.toFloat() * scale).toInt()
        } else if (h > maxHeight) {
            newHeight = maxHeight
            val scale = maxHeight.toFloat() / h.toFloat()
            newWidth = (w.toFloat() * scale).toInt()
        }
        // When no bound is exceeded both scales are 1, so the bitmap keeps its size but is still
        // re-encoded at that quality.
        val scaleWidth = newWidth.toFloat() / w.toFloat()
        val scaleHeight = newHeight.toFloat() / h.toFloat()
        val matrix = Matrix()
        matrix.postScale(scaleWidth, scaleHeight)
        // The matrix applies the computed scale while copying the full source bitmap.
        val resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, false)
        val stream = ByteArrayOutputStream()
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
        return stream.toByteArray()
    }

    /**
     * First saved element with a matching id, or null.
     */
    private fun findElementData(listData: List<ElementData>, id: String): ElementData? {
        for (d in listData) {
            if (d.id == id) return d
        }
        return null
    }

    /**
     * Created on the main thread with the activity, so handleMessage runs on the UI thread even
     * though the message comes from the worker thread.
     */
    private val nextHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            val bundle = Bundle()
            // The new instance reads this extra in onCreate as its step number, while this
            // instance stays underneath on the stack.
            bundle.putInt("param_current_step", currentStep + 1)
            startActivity(
                Intent(this@frmRegister, frmRegister::class.java).putExtras(
                    bundle
                )
            )
            progressDialog?.dismiss()
        }
    }

    /**
     * Finishing this instance returns to the previous step's instance, which still holds its
     * widgets.
     */
    private val backHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            progressDialog?.dismiss()
            finish()
        }
    }

    /**
     * Only when validation yields no messages does navigation start; on the last step it submits
     * instead of advancing.
     */
    private fun onSubmitClick(v: View) {
        val userMessage = collectFormValues()
        if (userMessage != "") {
            // The dialog is built once and reused; only its message is replaced on each failed
            // attempt.
            if (alertDialog == null) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Внимание!")
                    .setPositiveButton("Ок") { dlg, which -> onAlertOk(dlg, which) }
                alertDialog = builder.create()
                alertDialog?.setOnShowListener { dlg -> onAlertShow(dlg) }
            }
            alertDialog?.setMessage("Необходимо указать: $userMessage")
            alertDialog?.show()
        } else {
            if (currentStep == interfaceDescription.screens.size) {
                navigate(NavigationMode.NONE)
            } else {
                navigate(NavigationMode.NEXT)
            }
        }
    }

    private fun onAlertOk(dlg: DialogInterface, i: Int) {
        dlg.dismiss()
    }

    /**
     * Stretches the OK button to full width; the listener is used because the dialog's buttons
     * exist only once it is shown.
     */
    private fun onAlertShow(dlg: DialogInterface) {
        val layoutParams = alertDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.layoutParams
        layoutParams?.run { width = LinearLayout.LayoutParams.MATCH_PARENT }
    }

    private fun onBackClick(v: View) {
        navigate(NavigationMode.BACK)
    }

    /**
     * Blocking request, so it must run off the UI thread; any exception or missing body yields an
     * empty string, which doSubmit treats as a failed send.
     */
    private fun postJson(url: String, data: String): String {
        var responseData = ""
        try {
            val reqBody = data.toRequestBody(
                "application/json; charset=utf-8".toMediaTypeOrNull()
            )
            frmRegisterInfo.createClient().newCall(
                Request.Builder().url(url).post(reqBody).build()
            ).execute().use { response ->
                responseData = response.body?.string() ?: ""
            }
        } catch (e: Exception) {
            responseData = ""
        }
        return responseData
    }

    /**
     * The progress dialog is shown here on the UI thread and dismissed later by whichever handler
     * receives the outcome.
     */
    private fun navigate(navigationMode: NavigationMode) {
        showProgress()
        Thread(Runnable { saveAndNavigate(navigationMode) }).start()
    }

    /**
     * Runs on the worker thread; for each form element it overwrites the stored data with the same
     * id or appends a new entry, so repeated visits to a step never duplicate ids.
     */
    private fun saveAndNavigate(navigationMode: NavigationMode) {
        for (view in formViews) {
            if (view is FormElement) {
                var found = false
                for (d in dataHolder.registerData.elements) {
                    if (d.id == view.getData().id) {
                        d.data = view.getData().data
                        found = true
                        break
                    }
                }
                if (!found) {
                    dataHolder.registerData.elements.add(view.getData())
                }
            }
        }
        when (navigationMode) {
            NavigationMode.NEXT -> nextHandler.sendMessage(Message())
            NavigationMode.BACK -> backHandler.sendMessage(Message())
            // Submission runs on this same worker thread, which keeps the network call off the UI
            // thread.
            NavigationMode.NONE -> doSubmit()
        }
    }

    private fun sendErrorMessage(errorData: Any) {
        // A String payload becomes a toast in handler; any other payload, such as the server's
        // error list, opens the info screen.
        handler.obtainMessage(msgError, errorData).sendToTarget()
    }

    /**
     * On success it opens the info screen and persists the registration data through AppSettings.
     */
    private val handler = object : Handler() {
        override fun handleMessage(message: Message) {
            if (message.what == msgSuccess) {
                launchInfoActivity()
                AppSettings(this@frmRegister).saveRegisterData(dataHolder.registerData)
            }
            if (message.what == msgError) {
                val errorData = message.obj
                if (errorData is String) {
                    Toast.makeText(
                        this@frmRegister,
                        errorData.toString(),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    launchInfoActivity()
                }
            }
            // Dismissed for every message, so the non-cancelable progress dialog cannot stay up
            // after an outcome.
            progressDialog?.dismiss()
        }
    }

    /**
     * Serializes the whole registration data with Jackson, posts it and maps the RegisterStatus
     * reply: code 1 is success, a non-empty error list is reported, and anything else becomes a
     * generic send error.
     */
    private fun doSubmit() {
        try {
            val finalObject = dataHolder.registerData
            val jsonString = ObjectMapper().registerKotlinModule().writeValueAsString(
                finalObject
            )
            val responseString =
                postJson(resources.getString(R.string.register_server_url) + sendPath, jsonString)
            var response: RegisterStatus? = null
            // An empty or malformed reply fails parsing and leaves response null; for example,
            // when postJson returns an empty string the user sees the generic send-error toast.
            try {
                response = ObjectMapper().registerKotlinModule()
                    .readValue(responseString, RegisterStatus::class.java)
            } catch (e: Exception) {
            }
            if (response != null && response.code == 1) {
                handler.obtainMessage(msgSuccess, "").sendToTarget()
                analytics.onRegistered()
            } else if (response != null && response.errors.size > 0) {
                sendErrorMessage(response.errors)
            } else {
                sendErrorMessage("Ошибка отправки данных")
            }
        } catch (e: Exception) {
            // Failures in serialization or reporting are shown as the same generic error and also
            // passed to analytics.
            e.printStackTrace()
            handler.obtainMessage(msgError, "Ошибка отправки данных").sendToTarget()
            analytics.onRegisterError(e.toString())
        }
    }

    /**
     * Removes error marks left by the previous validation so only current problems are shown.
     */
    private fun resetWidgets() {
        for (view in formViews) {
            if (view is FormElement) {
                view.clearError()
            }
        }
    }

    /**
     * Text-entry widgets get focus, a cursor and the soft keyboard; any other widget type hides
     * the keyboard instead.
     */
    private fun focusInvalidField(view: View) {
        if (view is InputWidget) {
            val editText = view.getEdInput()
            editText.requestFocus()
            // Puts the cursor after the existing text so the user continues typing at the end.
            editText.setSelection(editText.text.length)
            showKeyboard(editText)
        } else if (view is PhoneWidget) {
            val editText = view.getEdInput()
            editText.requestFocus()
            editText.setSelection(editText.text.length)
            showKeyboard(editText)
        } else if (view is VehicleNumWidget) {
            val editText = view.getEdAutoNum()
            editText.requestFocus()
            editText.setSelection(editText.text.length)
            showKeyboard(editText)
        } else if (view is VinElement) {
            val editText = view.getEdVin()
            editText.requestFocus()
            editText.setSelection(editText.text.length)
            showKeyboard(editText)
        } else if (view is EmailElement) {
            val editText = view.getEdEmail()
            editText.requestFocus()
            editText.setSelection(editText.text.length)
            showKeyboard(editText)
        } else if (view is NumberWidget) {
            val editText = view.getEdInput()
            editText.requestFocus()
            editText.setSelection(editText.text.length)
            showKeyboard(editText)
        } else {
            hideKeyboard()
        }
    }

    private fun showKeyboard(editText: EditText) {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(
            editText, 1
        )
    }

    /**
     * Created lazily and reused; it is non-cancelable so the user cannot dismiss it while the
     * worker thread is still running.
     */
    override fun showProgress() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT)
            progressDialog?.setMessage("Пожалуйста подождите...")
            progressDialog?.isIndeterminate = true
            progressDialog?.setCancelable(false)
        }
        progressDialog?.show()
    }

    private fun launchInfoActivity() {
        val intent = Intent(this, frmRegisterInfo::class.java)
        // CLEAR_TOP finishes any activities above an existing info screen in the task, such as the
        // stacked step screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    private fun loadScaledImage(imageWidget: ImageWidget) {
        // The displayed image is read back at full JPEG quality and passed through compressImage
        // twice, so it is bounded in size and re-encoded at quality 70 two times before being
        // decoded again.
        val jpegBytes = compressImage(compressImage(imageToJpegBytes(imageWidget.getIvImage())))
        val bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size)
        val scaledBitmap =
            Bitmap.createScaledBitmap(bitmap, bitmap.width, bitmap.height, false)
        imageWidget.setImage(scaledBitmap)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, imageReturnedIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)
        // The widget is chosen by imageIndex, not by anything in the returned intent.
        val imageWidget = imageWidgets[imageIndex]
        if (requestCode == ImageWidget.requests.takePhotoRequestCode()) {
            // Cancelled captures and picks leave the widget untouched.
            if (resultCode == RESULT_OK) {
                // The camera result carries no image; the photo is loaded from the path stored
                // before the capture.
                imageWidget.getIvImage().setImageURI(Uri.parse(currentPhotoPath))
                loadScaledImage(imageWidget)
                imageWidget.setImageLoaded(true)
            }
        } else if (requestCode == ImageWidget.requests.pickImageRequestCode()) {
            if (resultCode == RESULT_OK) {
                // A gallery pick delivers the chosen image's URI in the result intent's data.
                imageWidget.getIvImage().setImageURI(imageReturnedIntent!!.data)
                loadScaledImage(imageWidget)
                imageWidget.setImageLoaded(true)
            }
        } else if (requestCode == ImageWidget.requests.permissionRequestCode()) {
            // Permission results are handed back to ImageWidget's request helper.
            ImageWidget.requests.onPermissionResult(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The step extra is required; launching without extras makes the !! throw.
        currentStep = intent.extras!!.getInt("param_current_step")

        interfaceDescription = RegisterDataHolder.registerInterfaceDescription

        val headerTextView = binding.tvStep
        val sb = StringBuilder()
        sb.append("Шаг ").append(currentStep).append(" из ")
        headerTextView.text = sb.append(interfaceDescription.screens.size).toString()
        // On the last step the Next button reads "Отправить" and triggers submission instead of
        // advancing.
        if (currentStep == interfaceDescription.screens.size) {
            binding.btnNext.text = "Отправить"
        } else {
            binding.btnNext.text = "Далее"
        }
        binding.btnNext.setOnClickListener { the: View -> onSubmitClick(the) }
        binding.btnBack.setOnClickListener { the: View -> onBackClick(the) }
        // Widgets are built only after currentStep and interfaceDescription are set, since
        // addFormViews indexes screens with the step.
        addFormViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps a still-open dialog from outliving its activity window.
        progressDialog?.dismiss()
        alertDialog?.dismiss()
    }

    // The hardware back key is ignored; navigation goes through the form buttons
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false
        }
        // Keys other than back keep their default handling.
        return super.onKeyDown(keyCode, event)
    }

    override fun onStart() {
        // Analytics records the start before the base class handles it.
        analytics.onActivityStart(this)
        super.onStart()
    }

    companion object
}
