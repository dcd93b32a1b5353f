/*
 * Lets a user choose a vehicle and a driver from the session's lists, enter a PIN when the chosen
 * driver needs one, and then authorize against the session. onCreate attaches the PIN text
 * watcher, then builds each chooser, then reapplies the saved selection and reacts to the return
 * code in the intent extras. The OK button validates the choices and stores an AuthData in the
 * session. It then calls session.authorize on the IO dispatcher, between a refresh and a hide
 * screen action, and finishes when authorize returns. A NetException goes to the main-looper
 * handler, which dismisses the progress dialog and shows a toast. The restoringPin flag stops
 * restored PIN text and its error from being cleared while the screen is being restored.
 */
package rhen.taxiandroid.ngui

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.net.NetException
import app.res.HideScreenAction
import app.res.RefreshScreenAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rhen.taxiandroid.ngui.databinding.FrmauthBinding
import rhen.taxiandroid.protocol.DriverInfo

@Suppress("CallToPrintStackTrace", "unused")
class frmAuth : BaseActivity<FrmauthBinding>(

    FrmauthBinding::inflate
) {
    /**
     * Created lazily by showConnectingDialog and reused on later calls; the handler and onDestroy
     * dismiss it.
     */
    private var connectingDialog: ProgressDialog? = null
    private val handler : Handler
    /**
     * True only while a wrong-PIN return is being restored. The PIN text watcher and the driver
     * spinner listener check it, and a delayed callback set in restoreFromIntent resets it after
     * one second.
     */
    private var restoringPin = false

    /**
     * The two indexes hold the idx fields of the chosen vehicle and driver, not spinner positions;
     * pinCode is empty when the driver needs no password.
     */
    class AuthData(val vehicleIdx: Int, val driverIdx: Int, val pinCode: String)

    init {
        this.handler = object : Handler(Looper.getMainLooper()) {
            @SuppressLint("ShowToast")
            override fun handleMessage(msg: Message) {
                // Messages with any other code are ignored. obj carries the toast text, as sent
                // from onbtnClickOk.
                if (msg.what == MSG_CONNECT_FAILED) {
                    if (this@frmAuth.connectingDialog != null) {
                        this@frmAuth.connectingDialog?.dismiss()
                    }
                    Toast.makeText(
                        this@frmAuth, msg.obj.toString(),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Uses the PIN field's window token, so it hides whatever keyboard is attached to that window.
     */
    private fun hideKeyboard() {
        val inputMethodManager =
            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(binding.edPinCode.windowToken, 0)
    }

    /**
     * Position 0 is always the placeholder, so spinner position p maps to vehicles[p - 1]. For
     * example, vehicles [A, B] give ["--Выберите--", A, B], and position 2 selects B. A null or
     * empty list yields only the placeholder.
     */
    private fun createVehicleAdapter(): ArrayAdapter<String> {
        var arrayList: ArrayList<String>?
        if (session.getVehicles() == null || session.getVehicles().size <= 0) {
            arrayList = ArrayList()
            arrayList.add("--Выберите--")
        } else {
            val arrayList2 = ArrayList<String>()
            arrayList2.add("--Выберите--")
            var i = 0
            while (i < session.getVehicles().size) {
                arrayList2.add(session.getVehicles()[i].name)
                i++
            }
            arrayList = arrayList2
        }
        val arrayAdapter =
            ArrayAdapter(this@frmAuth, android.R.layout.simple_spinner_item, arrayList)
        arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        return arrayAdapter
    }

    /**
     * Uses the same placeholder-at-0 layout as the vehicle adapter, but with no null check on the
     * driver list.
     */
    private fun createDriverAdapter(): ArrayAdapter<String> {
        val arrayList = ArrayList<String>()
        arrayList.add("--Выберите--")
        if (session.getDrivers().size > 0) {
            for (driverInfo in session.getDrivers()) {
                arrayList.add(driverInfo.name)
            }
        }
        val arrayAdapter =
            ArrayAdapter(this@frmAuth, android.R.layout.simple_spinner_item, arrayList)
        arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        return arrayAdapter
    }

    /**
     * With one driver the spinner is hidden, so drivers[0] is returned; otherwise spinner position
     * minus one indexes the list. The list must be non-empty, and with several drivers position 0
     * would index -1 and throw, which onbtnClickOk checks for before calling it.
     */
    private val selectedDriver: DriverInfo
        get() {
            val driverInfo = session.getDrivers()[0]
            return if (session.getDrivers().size > 1)
                session.getDrivers()[binding.spDriver.selectedItemPosition - 1]
            else driverInfo
        }

    /**
     * Maps the vehicle the same way as selectedDriver. The typed PIN is sent only if the driver
     * needs a password; otherwise an empty string is sent.
     */
    private fun buildAuthData(): AuthData {
        var selectedVehicle = session.getVehicles()[0]
        if (session.getVehicles().size > 1)
             selectedVehicle =
                session.getVehicles()[binding.spVehicle.selectedItemPosition - 1]
        val driver = selectedDriver
        val pin = if (driver.isNeedPassword) binding.edPinCode.text.toString() else ""
        return AuthData(selectedVehicle.idx, driver.idx, pin)
    }

    /**
     * Saved AuthData is reapplied first. The int under retCodeKey then picks the reaction: 3
     * restores the PIN and shows the wrong-PIN error, and 4 defers to
     * session.handleSelectionRequired. Other codes go through getMessageForCode, and the default 0
     * shows nothing.
     */
    private fun restoreFromIntent() {
        val authData = session.getAuthTempData()
        if (authData != null) {
            restoreSelection(authData)
        }
        val extras = intent.extras
        if (extras != null) {
            when (val retCode = extras.getInt(retCodeKey, 0)) {
                4 -> session.handleSelectionRequired()
                3 -> {
                    // Set before setText so the text watcher does not hide the error shown just
                    // below.
                    restoringPin = true
                    binding.edPinCode.apply {
                        setText(session.getAuthTempData()?.pinCode ?: "")
                        // Установить курсор в конце строки
                        setSelection(text.length)
                    }

                    showKeyboard()
                    binding.tvPinError.apply {
                        visibility = View.VISIBLE
                        text = wrongPinMessage
                    }

                }
                else -> {
                    val messageForCode = getMessageForCode(retCode)
                    if (messageForCode != null) {
                        Toast.makeText(this@frmAuth, messageForCode, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        // Resets the flag one second later so that spinner selection callbacks raised by
        // restoreSelection, which arrive after this method returns, still see it set.
        binding.edPinCode.postDelayed(
            { clearRestoring() }, 1000 // Сброс через 1 секунду
        )

    }

    private fun clearRestoring() {
        restoringPin = false
    }

    /**
     * Matches entries by idx and adds one for the placeholder; a vehicle with the wanted idx at
     * list index 0 becomes position 1. When no entry matches, the spinner keeps its position.
     */
    private fun restoreSelection(authData: AuthData) {
        for (vehicleInfo in session.getVehicles()) {
            if (vehicleInfo.idx == authData.vehicleIdx) {
                binding.spVehicle.setSelection(session.getVehicles().indexOf(vehicleInfo) + 1)
            }
        }

        for (driverInfo in session.getDrivers()) {
            if (driverInfo.idx == authData.driverIdx) {
                binding.spDriver.setSelection(session.getDrivers().indexOf(driverInfo) + 1)
            }
        }
        binding.edPinCode.setText(authData.pinCode)
    }

    /**
     * With exactly one vehicle, a label shows its name and no adapter is attached. Otherwise the
     * spinner gets the placeholder adapter, and any selection hides the vehicle error.
     */
    private fun setupVehicleSpinner() {
        if (session.getVehicles().size == 1) {
            binding.spVehicle.visibility = View.GONE
            binding.tvVehicle.setVisibility(View.VISIBLE)
            binding.tvVehicle.text =
                session.getVehicles()[0].name
            return
        }
        binding.tvVehicle.setVisibility(View.GONE)
        binding.spVehicle.setVisibility(View.VISIBLE)
        binding.spVehicle.adapter = createVehicleAdapter()
        binding.spVehicle.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(adapterView: AdapterView<*>?) {}
                override fun onItemSelected(
                    adapterView: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    binding.tvVehicleError.setVisibility(View.GONE)
                }
            }
    }

    /**
     * With one driver, a label replaces the spinner and the PIN block follows that driver's
     * isNeedPassword. With several, each selection shows the PIN block and keyboard only for a
     * driver needing a password; the placeholder at position 0 hides both.
     */
    private fun setupDriverSpinner() {
        if (session.getDrivers().size == 1) {
            binding.spDriver.setVisibility(View.GONE)
            binding.tvDriver.setVisibility (View.VISIBLE)
            binding.tvDriver.text =
                session.getDrivers()[0].name
                // INVISIBLE hides the PIN block but keeps its layout space.
                binding.layoutPinCode.setVisibility(if (session.getDrivers()[0].isNeedPassword) View.VISIBLE else View.INVISIBLE)
            return
        }
        binding.tvDriver.setVisibility(View.GONE)
        binding.spDriver.setVisibility(View.VISIBLE)
        binding.spDriver.adapter = createDriverAdapter()
        binding.spDriver.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(adapterView: AdapterView<*>?) {}
                override fun onItemSelected(
                    adapterView: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    binding.tvDriverError.setVisibility(View.GONE)
                    if (position != 0) {
                        if (session.getDrivers()[position - 1].isNeedPassword) {
                            binding.layoutPinCode.setVisibility(View.VISIBLE)
                            showKeyboard()
                        } else {
                            binding.layoutPinCode.setVisibility(View.INVISIBLE)
                            hideKeyboard()
                        }
                    } else {
                        binding.layoutPinCode.setVisibility(View.INVISIBLE)
                        hideKeyboard()
                    }
                    // Clears the PIN on each selection change so that a PIN typed for one driver
                    // is not sent for another. Restoration is exempt.
                    if (!restoringPin)
                        binding.edPinCode.setText("")
                }
            }
    }

    /**
     * Indeterminate and not cancelable, so only dismiss calls from the handler or onDestroy remove
     * it.
     */
    private fun showConnectingDialog() {
        if (connectingDialog == null) {
            val connectingDialog =
                ProgressDialog(this@frmAuth, ProgressDialog.THEME_HOLO_LIGHT)
            connectingDialog.apply {
                setMessage("Подключение...")
                isIndeterminate = true
                setCancelable(false)
            }
            this.connectingDialog = connectingDialog
        }
        connectingDialog?.show()
    }

    private fun showKeyboard() {
        val inputMethodManager =
            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(binding.edPinCode, 0)
    }


    /**
     * The spinners must be set up before restoreFromIntent, since restoreSelection sets positions
     * on the adapters they attach.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setTheme(R.style.AppTheme)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        binding.edPinCode.apply {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
                // Any edit hides the PIN error, except while a wrong-PIN state is being restored.
                override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                    if (!restoringPin)
                        binding.tvPinError.setVisibility(View.GONE)
                }

                override fun afterTextChanged(editable: Editable) {}
            })

        }
        setupVehicleSpinner()
        setupDriverSpinner()
        restoreFromIntent()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (connectingDialog != null) {
            connectingDialog?.dismiss()
        }
    }

    /**
     * The back key is consumed by returning true, so the Cancel button is the way to leave without
     * authorizing.
     */
    override fun onKeyDown(keyCode: Int, keyEvent: KeyEvent): Boolean {
        return if (keyCode != KeyEvent.KEYCODE_BACK) {
            super.onKeyDown(keyCode, keyEvent)
        } else {
            true
        }
    }

    /**
     * Finishes the screen and then clears the session's authorizing flag.
     */
    fun onbtnClickCancel(view: View) {
        finish()
        session.setAuthorizing(false)
    }

    /**
     * Checks run in this order: vehicle, then driver, then PIN. Each failure shows its own error
     * and returns. The spinner checks apply only when there is more than one entry, because single
     * entries are shown as labels.
     */
    fun onbtnClickOk(view: View) {
        if (session.getVehicles().size > 1 && binding.spVehicle.selectedItemPosition == 0) {
            binding.tvVehicleError.setVisibility(View.VISIBLE)
            return
        }
        if (session.getDrivers().size > 1 && binding.spDriver.selectedItemPosition == 0) {
            binding.tvDriverError.setVisibility(View.VISIBLE)
            return
        }
        val selectedDriver = selectedDriver
        if (selectedDriver.isNeedPassword && TextUtils.isEmpty(binding.edPinCode.text.toString())) {
            binding.tvPinError.apply {
                visibility = View.VISIBLE
                text        = "Необходимо ввести пин-код!"
            }
            return
        }
        showConnectingDialog()
        // Runs on the main thread in lifecycleScope, so buildAuthData reads the views safely
        // there. The data is stored in the session before the network call, so getAuthTempData can
        // return it to restoreFromIntent later.
        lifecycleScope.launch {
            try {
                val authData = buildAuthData()
                session.setAuthTempData( authData)
                withContext(Dispatchers.Main, RefreshScreenAction(false, this@frmAuth, null))
                try {
                    // Only authorize runs on the IO dispatcher. The finally block runs
                    // HideScreenAction whether authorize returns or throws.
                    withContext(Dispatchers.IO) {

                        session.authorize(prefs.getCallsign(),
                                            prefs.getPassword(),
                                            authData.vehicleIdx,
                                            authData.driverIdx,
                                            authData.pinCode)
                    }
                } finally {
                    withContext(Dispatchers.Main, HideScreenAction(false, this@frmAuth, null))
                }
                // Reached only when authorize returns normally.
                finish()
            } catch (e: NetException) {
                e.printStackTrace()
                val obtainMessage: Message =
                    handler.obtainMessage(MSG_CONNECT_FAILED,"Ошибка подключения!")
                obtainMessage.sendToTarget()
            }

        }

    }

    companion object {
        private const val wrongPinMessage = "Неверный пин-код водителя!"
        private const val selectMessage = "Необходимо выбрать водителя или автомобиль!"
        const val connectionErrorMessage: String = "Ошибка связи!"
        private const val MSG_CONNECT_FAILED          = 1

        /**
         * Maps codes 2 to 5 to user messages and returns null for every other code. Codes 3 and 4
         * are handled directly in restoreFromIntent, so there only the other codes reach this
         * method.
         */
        fun getMessageForCode(code: Int): String? {
            return when (code) {
                2 -> "Неверный позывной или пароль!"
                3 -> wrongPinMessage
                4 -> selectMessage
                5 -> connectionErrorMessage
                else -> null
            }
        }
        /**
         * Key for the int return code read from the intent extras; when it is absent the default
         * is 0, which shows no message.
         */
        val retCodeKey: String
            get() = "retcode"
    }
}
