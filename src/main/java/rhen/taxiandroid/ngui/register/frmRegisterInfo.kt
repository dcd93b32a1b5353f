/*
 * Shows the state of a driver registration request and routes the user into the registration
 * steps. Each resume starts two background threads with their own HTTP clients: one fetches the
 * interface description into RegisterDataHolder, and one fetches the status of the request saved
 * in prefs. Results and error texts reach the main thread only as messages to StatusHandler or
 * ErrorHandler, which update the views and dismiss the shared progress dialog. The closeOnStart
 * flag is set when the first registration step is opened, so the next onStart closes this screen;
 * onNewIntent clears the flag.
 */
package rhen.taxiandroid.ngui.register

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.Toast
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import rhen.taxiandroid.ngui.databinding.FrmregistrinfoBinding
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import rhen.taxiandroid.ngui.R
import rhen.taxiandroid.ngui.BaseActivity
import rhen.taxiandroid.ngui.TaxiApplication
import rhen.taxiandroid.register.result.RegisterData
import rhen.taxiandroid.register.result.RegisterError
import rhen.taxiandroid.register.result.RegisterInterfaceDescription
import rhen.taxiandroid.register.result.RegisterStatus
import app.model.AppSettings

class frmRegisterInfo : BaseActivity<FrmregistrinfoBinding>(FrmregistrinfoBinding::inflate) {

    private val interfaceDescriptionPath = "/getinterfacedescr"
    private val statusPath = "/getstatus"
    private var progressDialog: ProgressDialog? = null
    private var closeOnStart: Boolean = false

    private val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm")

    companion object {

        // Message codes: 200 carries a RegisterStatus, 201 carries an error text
        private class StatusHandler(info: frmRegisterInfo) : Handler() {

            /**
             * A weak reference lets a queued message outlive a destroyed activity without holding
             * it in memory; such a message is then dropped.
             */
            private val infoRef: WeakReference<frmRegisterInfo> = WeakReference<frmRegisterInfo>(info)

            override fun handleMessage(msg: Message) {
                val c: frmRegisterInfo? = this.infoRef.get()
                if (c != null) {
                    if (msg.what == 201) {
                        Toast.makeText(c, msg.obj.toString(), Toast.LENGTH_SHORT).show()
                    }
                    if (msg.what == 200) {
                        val registerStatus = msg.obj as RegisterStatus
                        when (registerStatus.code) {
                            1 -> c.showStatusMode(2, registerStatus)
                            2 -> {
                                // Only a partial rejection copies the server's errors into the
                                // shared holder, where the registration steps can reach them.
                                rhen.taxiandroid.register.RegisterDataHolder.errors = registerStatus.errors
                                c.showStatusMode(3, registerStatus)
                            }
                            3 -> c.showStatusMode(5, registerStatus)
                            4 -> c.showStatusMode(4, registerStatus)
                        }
                    }
                    val progressDialog = c.progressDialog
                    progressDialog?.dismiss()
                }
            }
        }

        // Handles messages from the description load, where only code 201 (error text) is ever
        // sent.
        private class ErrorHandler(info: frmRegisterInfo) : Handler() {

            private val infoRef: WeakReference<frmRegisterInfo> = WeakReference<frmRegisterInfo>(info)

            override fun handleMessage(msg: Message) {
                val c: frmRegisterInfo? = this.infoRef.get()
                if (c != null) {
                    if (msg.what == 201) {
                        Toast.makeText(c, msg.obj.toString(), Toast.LENGTH_SHORT).show()
                    }
                    val progressDialog = c.progressDialog
                    progressDialog?.dismiss()
                }
            }
        }

        // A new client is built for each request, so no connection pool is shared between calls.
        // The connect timeout of 180 seconds is three times the read and write timeouts.
        fun createClient(): OkHttpClient {
            return OkHttpClient.Builder()
                .connectTimeout(180L, TimeUnit.SECONDS)
                .writeTimeout(60L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .build()
        }
    }

    /**
     * Handler() with no Looper binds to the thread that creates it. Field initialisers run on the
     * main thread, so both handlers deliver there.
     */
    private val statusHandler = StatusHandler(this)
    private val errorHandler = ErrorHandler(this)

    /**
     * Joins the error texts with ", ", so two errors "a" and "b" give "a, b". An empty list gives
     * an empty string.
     */
    private fun joinErrors(errors: List<RegisterError>): String {
        val message = StringBuffer()
        for (error in errors) {
            if (message.isNotEmpty()) {
                message.append(", ")
            }
            message.append(error.msg)
        }
        return message.toString()
    }

    /**
     * Blocking call, so it must run off the main thread. A missing body gives null and a network
     * failure throws. A non-2xx response still returns its body.
     */
    fun httpGet(url: String): String? {
        val request = Request.Builder().url(url).build()
        return createClient().newCall(request).execute().use { response ->
            response.body?.string()
        }
    }

    private fun loadDescription() {
        showProgress()
        Thread{
            var json: String? = null
            try {
                // The description request ignores the saved request id; only the status request
                // sends it.
                val url: String = resources.getString(R.string.registerhost_alt) + interfaceDescriptionPath
                json = httpGet(url)
                if (json == null) {
                    postError("Ошибка получения данных")
                    return@Thread
                }
            } catch (e: Exception) {
                e.printStackTrace()
                postError("Ошибка подключения!")
                return@Thread
            }
            try {
                val mapper = ObjectMapper().registerKotlinModule()
                val description = mapper.readValue(json, RegisterInterfaceDescription::class.java)
                rhen.taxiandroid.register.RegisterDataHolder.registerInterfaceDescription = description
                // With no saved registration, the first step opens as soon as the description
                // arrives. This runs on the worker thread, so the activity is started from there.
                if (prefs.registerData == null) {
                    openRegisterStep()
                }
            } catch (e: Exception) {
                try {
                    postError("Ошибка получения данных")
                } catch (e2: Exception) {
                    e2.printStackTrace()
                    postError("Ошибка подключения!")
                }
            }
        }.start()
    }


    /**
     * HttpUrl adds requestid as an encoded query parameter. If the host string plus path is not a
     * valid URL, the result is null, and loadStatus treats that the same way as an empty body.
     */
    fun requestStatusBody(requestId: String): String? {
        val serverUrl = resources.getString(R.string.registerhost_alt)
        val baseUrl = (serverUrl + statusPath).toHttpUrlOrNull()
        val urlBuilder = baseUrl?.newBuilder()?.addQueryParameter("requestid", requestId)
        val url = urlBuilder?.build()
        url?.let {
            val request = Request.Builder().url(it).build()
            return createClient().newCall(request).execute().use { response ->
                response.body?.string()
            }
        }
        return null
    }

    private fun loadStatus(registerData: RegisterData) {
        showProgress()
        Thread {
            val json: String?
            try {
                // Errors here go through statusHandler rather than errorHandler, and both handlers
                // show the text as a toast.
                json = requestStatusBody(registerData.requestId)
                if (json == null) {
                    postStatusError("Ошибка получения данных")
                    return@Thread
                }
            } catch (e: Exception) {
                e.printStackTrace()
                postStatusError("Ошибка подключения!")
                return@Thread
            }
            try {
                val mapper = ObjectMapper().registerKotlinModule()
                val registerStatus = mapper.readValue(json, RegisterStatus::class.java)
                // JSON that cannot be mapped to RegisterStatus ends up in the catch below and is
                // shown as a data error.
                postStatus(registerStatus)
            } catch (e: Exception) {
                try {
                    postStatusError("Ошибка получения данных")
                } catch (e2: Exception) {
                    e2.printStackTrace()
                    postStatusError("Ошибка подключения!")
                }
            }
        }.start()
    }

    /**
     * The register screen always starts at step 1. closeOnStart makes onStart finish this activity
     * when the user comes back to it.
     */
    private fun openRegisterStep() {
        val intent = Intent(this, frmRegister::class.java)
        val b = Bundle()
        b.putInt("param_current_step", 1)
        intent.putExtras(b)
        startActivity(intent)
        closeOnStart = true
    }

    private fun postError(msg: String) {
        val message = errorHandler.obtainMessage(201, msg)
        message.sendToTarget()
    }

    private fun postStatusError(msg: String) {
        val message = statusHandler.obtainMessage(201, msg)
        message.sendToTarget()
    }

    private fun postStatus(registerStatus: RegisterStatus) {
        val message = statusHandler.obtainMessage(200, registerStatus)
        message.sendToTarget()
    }

    /**
     * One dialog is created lazily and reused. loadDescription and loadStatus both show it, and
     * whichever handler replies first dismisses it.
     */
    override fun showProgress() {
        if (progressDialog == null) {
            val dialog = ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT)
            dialog.setMessage("Пожалуйста подождите...")
            dialog.isIndeterminate = true
            dialog.setCancelable(false)
            progressDialog = dialog
        }
        progressDialog?.show()
    }

    // Modes: 1 no data, 2 under review, 3 partially rejected, 4 fully rejected, 5 accepted
    private fun showStatusMode(mode: Int, registerStatus: RegisterStatus?) {
        when (mode) {
            1 -> {
                binding.statusLayout.visibility = View.INVISIBLE
                binding.editButton.visibility = View.GONE
            }
            2 -> {
                binding.statusLayout.visibility = View.VISIBLE
                binding.errorsLayout.visibility = View.GONE
                binding.statusText.text = "Статус: на рассмотрении"
                binding.editButton.visibility = View.GONE
            }
            3 -> {
                binding.statusLayout.visibility = View.VISIBLE
                binding.errorsLayout.visibility = View.VISIBLE
                binding.statusText.text = "Статус: частично отклонена"
                registerStatus?.let {
                    binding
                    .errorsText
                    .text = joinErrors(it.errors)}
                binding.editButton.visibility = View.VISIBLE
            }
            4 -> {
                binding.statusLayout.visibility = View.VISIBLE
                binding.errorsLayout.visibility = View.VISIBLE
                binding.statusText.text = "Статус: отклонена полностью"
                registerStatus?.let {
                    binding
                    .errorsText
                    .text = joinErrors(it.errors)}
                binding.editButton.visibility = View.GONE
            }
            5 -> {
                binding.statusLayout.visibility = View.VISIBLE
                binding.errorsLayout.visibility = View.GONE
                binding.statusText.text = "Статус: успешно"
                binding.editButton.visibility = View.GONE
            }
        }
        // The registration date appears for every mode that has a status. For example, a date of 5
        // March 2024 at 14:07 is shown as 05.03.2024 14:07.
        if (registerStatus != null) {
            binding.dateText.visibility = View.VISIBLE
            binding
            .dateText
            .text = "Зарегистрирована:" + dateFormat.format(registerStatus.date)
        } else {
            binding.dateText.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // prefs must be assigned before anything reads it: the edit button handler, onResume and
        // the loading threads.
        prefs = AppSettings(this)
        showStatusMode(1, null)
        binding
        .editButton
        .setOnClickListener(View.OnClickListener { v: View? ->
            val registerData = prefs.registerData
            if (registerData != null) {
                // If the saved data passes the description's checks, it becomes the working copy
                // in the holder. If not, the holder's current data is written back to prefs,
                // replacing the saved data.
                val errors = rhen.taxiandroid.register.RegisterDataHolder.registerInterfaceDescription.checkValid(registerData)
                if (errors.isEmpty()) {
                    rhen.taxiandroid.register.RegisterDataHolder.registerData = registerData
                } else {
                    prefs.saveRegisterData(rhen.taxiandroid.register.RegisterDataHolder.registerData)
                }
                openRegisterStep()
            }
        })
        binding
        .closeButton
        .setOnClickListener {
          finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps a still-open dialog from outliving the activity's window.
        if (progressDialog != null) {
            progressDialog!!.dismiss()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent means this screen is being reused on purpose, so the pending close from
        // openRegisterStep is cancelled before onStart runs.
        closeOnStart = false
    }

    override fun onResume() {
        super.onResume()
        // Both requests run again on every resume, so the status shown is refreshed each time the
        // user comes back from the register steps.
        loadDescription()
        val registerData = prefs.registerData
        if (registerData != null) {
            loadStatus(registerData)
            rhen.taxiandroid.register.RegisterDataHolder.registerData = registerData
        }
    }

    override fun onStart() {
        TaxiApplication.getApp().tracker.setCurrentActivity(this)
        super.onStart()
        if (closeOnStart) {
            finish()
        }
    }

    override fun isThemeAware(): Boolean {
        return false
    }

    override fun isOrientationAware(): Boolean {
        return false
    }
}
