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
import rhen.taxiandroid.protocol.VehicleInfo

/**
 * Spinners hold a "--Выберите--" placeholder at position 0, so list index = spinner position - 1
 * throughout (position 3 → element 2).
 */
@Suppress("CallToPrintStackTrace", "unused")
class frmAuth : BaseActivity<FrmauthBinding>(

    FrmauthBinding::inflate
) {
    private var progressDialog2: ProgressDialog? = null
    private val handler : Handler
    /**
     * Set while a rejected PIN is being put back, so spinner and text callbacks keep the restored
     * PIN and its error message; cleared 1000 ms later by restoreFromIntent.
     */
    private var restoringPin = false

    class AuthData(val vehicleIdx: Int, val driverIdx: Int, val pinCode: String)

    init {
        /**
         * Bound to the main looper so the failure message can touch the dialog and show a toast
         * from wherever it is sent.
         */
        this.handler = object : Handler(Looper.getMainLooper()) {
            @SuppressLint("ShowToast")
            override fun handleMessage(msg: Message) {
                if (msg.what == MSG_CONNECT_FAILED) {
                    if (this@frmAuth.progressDialog2 != null) {
                        this@frmAuth.progressDialog2?.dismiss()
                    }
                    Toast.makeText(
                        this@frmAuth, msg.obj.toString(),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    private fun hideKeyboard() {
        @SuppressLint("WrongConstant") val inputMethodManager =
            getSystemService("input_method") as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(binding.edPinCode.windowToken, 0)
    }

    private fun createVehicleAdapter(): ArrayAdapter<String> {
        var arrayList: ArrayList<String>?
        if (session2.getVehicles() == null || session2.getVehicles().size <= 0) {
            arrayList = ArrayList()
            arrayList.add("--Выберите--")
        } else {
            val arrayList2 = ArrayList<String>()
            arrayList2.add("--Выберите--")
            var i = 0
            while (i < session2.getVehicles().size) {
                arrayList2.add((session2.getVehicles()[i] as VehicleInfo).name)
                i++
            }
            arrayList = arrayList2
        }
        val arrayAdapter: ArrayAdapter<*> =
            ArrayAdapter(this@frmAuth, android.R.layout.simple_spinner_item, arrayList)
        arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        return arrayAdapter as ArrayAdapter<String>
    }

    private fun createDriverAdapter(): ArrayAdapter<String> {
        val arrayList = ArrayList<String>()
        arrayList.add("--Выберите--")
        if (session2.getDrivers().size > 0) {
            for (driverInfo in session2.getDrivers()) {
                arrayList.add(driverInfo.name)
            }
        }
        val arrayAdapter: ArrayAdapter<*> =
            ArrayAdapter(this@frmAuth, android.R.layout.simple_spinner_item, arrayList)
        arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        return arrayAdapter as ArrayAdapter<String>
    }

    /**
     * Requires at least one driver: element 0 is read before the size check. With one driver the
     * spinner is hidden and element 0 is used directly.
     */
    private val selectedDriver: DriverInfo
        get() {
            val driverInfo = session2.getDrivers()[0] as DriverInfo
            return if (session2.getDrivers().size > 1)
                session2.getDrivers()[binding.spDriver.selectedItemPosition - 1] as DriverInfo
            else driverInfo
        }

    private fun buildAuthData(): AuthData {
        // With one vehicle the spinner is hidden, so element 0 is taken regardless of spinner
        // position.
        var selectedVehicle = session2.getVehicles()[0] as VehicleInfo
        if (session2.getVehicles().size > 1)
             selectedVehicle =
                session2.getVehicles()[binding.spVehicle.selectedItemPosition - 1]    as    VehicleInfo
        val driver = selectedDriver
        // Drivers without a password send an empty PIN, even if text was left in the field.
        val pin = if (driver.isNeedPassword) binding.edPinCode.text.toString() else ""
        return AuthData(selectedVehicle.idx, driver.idx, pin)
    }

    private fun restoreFromIntent() {
        val authData = session2.getAuthTempData()
        if (authData != null) {
            restoreSelection(authData)
        }
        val extras = intent.extras
        if (extras != null) {
            // A missing extra reads as 0, which getMessageForCode maps to null, so no toast
            // appears.
            when (val retCode = extras.getInt(retCodeKey, 0)) {
                4 -> session2.handleSelectionRequired()
                // Code 3 puts back the rejected PIN with the cursor at the end and keeps the error
                // shown instead of a toast.
                3 -> {
                    restoringPin = true
                    binding.edPinCode.apply {
                        setText(session2.getAuthTempData()?.pinCode ?: "")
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
                        Toast.makeText(this@frmAuth, messageForCode, 1).show()
                    }
                }
            }
        }
        // Selection callbacks caused by restoreSelection would otherwise clear the PIN or hide its
        // error; after 1 second normal behaviour resumes.
        binding.edPinCode.postDelayed(
            { clearRestoring() }, 1000 // Сброс через 1 секунду
        )

    }

    private fun clearRestoring() {
        restoringPin = false
    }

    private fun restoreSelection(authData: AuthData) {
        for (vehicleInfo in session2.getVehicles()) {
            if (vehicleInfo.idx == authData.vehicleIdx) {
                // +1 skips the placeholder entry.
                binding.spVehicle.setSelection(session2.getVehicles().indexOf(vehicleInfo) + 1)
            }
        }

        for (driverInfo in session2.getDrivers()) {
            if (driverInfo.idx == authData.driverIdx) {
                binding.spDriver.setSelection(session2.getDrivers().indexOf(driverInfo) + 1)
            }
        }
        binding.edPinCode.setText(authData.pinCode)
    }

    private fun setupVehicleSpinner() {
        if (session2.getVehicles().size == 1) {
            binding.spVehicle.visibility = View.GONE
            binding.tvVehicle.setVisibility(View.VISIBLE)
            binding.tvVehicle.text =
                (session2.getVehicles()[0] as VehicleInfo).name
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
                    i: Int,
                    j: Long
                ) {
                    binding.tvVehicleError.setVisibility(View.GONE)
                }
            }
    }

    private fun setupDriverSpinner() {
        if (session2.getDrivers().size == 1) {
            binding.spDriver.setVisibility(View.GONE)
            binding.tvDriver.setVisibility (View.VISIBLE)
            binding.tvDriver.text =
                (session2.getDrivers()[0] as DriverInfo).name
                // 4 is View.INVISIBLE, which hides the PIN block but keeps its layout space.
                binding.layoutPinCode.setVisibility(if ((session2.getDrivers()[0] as DriverInfo).isNeedPassword) View.VISIBLE else 4)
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
                    i: Int,
                    j: Long
                ) {
                    binding.tvDriverError.setVisibility(View.GONE)
                    // Position 0 is the placeholder, so no driver and no PIN field.
                    if (i != 0) {
                        if ((session2.getDrivers()[i - 1] as DriverInfo).isNeedPassword) {
                            binding.layoutPinCode.setVisibility(View.VISIBLE)
                            showKeyboard()
                        } else {
                            binding.layoutPinCode.setVisibility(4)
                            hideKeyboard()
                        }
                    } else {
                        binding.layoutPinCode.setVisibility(4)
                        hideKeyboard()
                    }
                    // A newly chosen driver starts with an empty PIN, except while a rejected PIN
                    // is being restored.
                    if (!restoringPin)
                        binding.edPinCode.setText("")
                }
            }
    }

    private fun showProgress2() {
        // One dialog is created and reused on later attempts; it cannot be cancelled by the user.
        if (progressDialog2 == null) {
            val progressDialog2 =
                ProgressDialog(this@frmAuth, ProgressDialog.THEME_HOLO_LIGHT)
            progressDialog2.apply {
                setMessage("Подключение...")
                isIndeterminate = true
                setCancelable(false)
            }
            this.progressDialog2 = progressDialog2
        }
        progressDialog2?.show()
    }

    private fun showKeyboard() {
        @SuppressLint("WrongConstant") val inputMethodManager =
            getSystemService("input_method") as InputMethodManager
        inputMethodManager.showSoftInput(binding.edPinCode, 0)
    }


    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setTheme(R.style.AppTheme)
        // Orientation is left to the system; the screen may rotate.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        binding.edPinCode.apply {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}
                override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
                    if (!restoringPin)
                        binding.tvPinError.setVisibility(View.GONE)
                }

                override fun afterTextChanged(editable: Editable) {}
            })

        }
        // Spinners get their adapters first because restoreFromIntent selects items in them.
        setupVehicleSpinner()
        setupDriverSpinner()
        restoreFromIntent()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The dialog must not outlive the activity window.
        if (progressDialog2 != null) {
            progressDialog2?.dismiss()
        }
    }

    override fun onKeyDown(i: Int, keyEvent: KeyEvent): Boolean {
        // Back is consumed, so the screen is left only through Cancel or a successful
        // authorization.
        return if (i != KeyEvent.KEYCODE_BACK) {
            super.onKeyDown(i, keyEvent)
        } else {
            true
        }
    }

    fun onbtnClickCancel(view: View) {
        finish()
        // Clears the authorizing flag so the session no longer treats authorization as in
        // progress.
        session2.setAuthorizing(false)
    }

    fun onbtnClickOk(view: View) {
        // The placeholder check applies only when a spinner is shown (more than one item); a
        // single item is always taken as chosen.
        if (session2.getVehicles().size > 1 && binding.spVehicle.selectedItemPosition == 0) {
            binding.tvVehicleError.setVisibility(View.VISIBLE)
            return
        }
        if (session2.getDrivers().size > 1 && binding.spDriver.selectedItemPosition == 0) {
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
        // Validation passed; from here the attempt runs asynchronously and the dialog stays up
        // until success or a NetException.
        showProgress2()
        lifecycleScope.launch {
            try {
                val authData = buildAuthData()
                // Stored before the request so a retry screen can restore vehicle, driver and PIN
                // through restoreFromIntent.
                session2.setAuthTempData( authData)
                withContext(Dispatchers.Main, RefreshScreenAction(false, this@frmAuth, null))
                try {
                    withContext(Dispatchers.IO) {

                        session2.authorize(prefs2.getCallsign(),
                                            prefs2.getPassword(),
                                            authData.vehicleIdx,
                                            authData.driverIdx,
                                            authData.pinCode)
                    }
                } finally {
                    // Runs on success and on failure, so the screen state set above is always
                    // undone.
                    withContext(Dispatchers.Main, HideScreenAction(false, this@frmAuth, null))
                }
                // Reached only when authorize returned normally.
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
         * Codes 3 and 4 are handled separately in restoreFromIntent, so in practice only 2, 5 and
         * unknown codes reach the toast path there.
         */
        fun getMessageForCode(i: Int): String? {
            return when (i) {
                2 -> "Неверный позывной или пароль!"
                3 -> wrongPinMessage
                4 -> selectMessage
                5 -> connectionErrorMessage
                else -> null
            }
        }
        val retCodeKey: String
            get() = "retcode"
    }
}
