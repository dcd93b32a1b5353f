/*
 * Drives the app's start screen. It runs an update check and download through AsyncTaskManager,
 * installs the downloaded APK, and gates login before the Session service starts. Login must pass
 * runtime permissions, an optional overlay permission, device checks and a license screen. The
 * update state kept in the file storage steers both updateProgressState and checkDeviceAndLogin,
 * and onTaskFinished sets it to 3 when a task fails or is cancelled. Credentials entered on the
 * form are stored as pending, which flips isLoginRequired, and onBtnLogin then calls itself again
 * to take the login path. A task running during a configuration change is kept in TaskRetainer and
 * handed to the new instance's task manager.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.core.content.FileProvider
import app.model.AppSettings
import app.model.AppSettings.Credentials
import app.model.PermissionHelper
import logging.AppLogger
import logging.LoggerFactory
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.ngui.databinding.MainBinding
import rhen.taxiandroid.ngui.register.frmRegisterInfo
import tasks.AsyncTaskManager
import tasks.ProgressTask
import tasks.TaskCompleteListener
import tasks.UpdateCheckTask
import tasks.UpdateDownloadTask
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.InputStreamReader
import java.security.SecureRandom

class frmWelcome : BaseActivity<MainBinding>(MainBindingInflater), TaskCompleteListener {
    /**
     * Process-wide holder for the task that retainTask returns in onDestroy during a configuration
     * change; resumeRetainedTask takes it back and clears it. It is volatile so a write is seen by
     * the next read on any thread.
     */
    object TaskRetainer {
        @Volatile
        var retainedTask: Any? = null
    }

    /**
     * Device checks used by checkDeviceAndLogin, each switched on or off there by its own boolean
     * resource.
     */
    private object DeviceSecurityChecks {
        /**
         * True as soon as any of the three probes reports root; they run in order and stop at the
         * first hit.
         */
        fun isRooted(): Boolean = hasTestKeys() || hasSuBinary() || hasSuWhichResult()

        private fun hasTestKeys(): Boolean = Build.TAGS != null && Build.TAGS.contains("test-keys")

        /**
         * True if any of the listed su or Superuser files exists on disk.
         */
        private fun hasSuBinary(): Boolean =
            arrayOf(
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su",
                "/su/bin/su"
            ).any { File(it).exists() }

        /**
         * Runs which su and treats any line of output as a found su binary. A missing which tool
         * or any other Throwable counts as not rooted, and the process is destroyed in every case.
         */
        private fun hasSuWhichResult(): Boolean {
            var process: Process? = null
            return try {
                process = Runtime.getRuntime().exec(arrayOf("/system/xbin/which", "su"))
                val reader = BufferedReader(InputStreamReader(process.inputStream))
                reader.readLine() != null
            } catch (_: Throwable) {
                false
            } finally {
                process?.destroy()
            }
        }

        @Suppress("DEPRECATION")
        fun isMockLocationEnabled(ctx: Context): Boolean {
            return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                false
            } else {
                Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION) != "0"
            }
        }

        /**
         * Asks LocationManager whether the GPS provider is on; network location alone does not
         * count.
         */
        fun isGpsEnabled(ctx: Context): Boolean {
            val locationManager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }
    }

    /**
     * Progress dialog shared with mAsyncTaskManager; onTaskFinished replaces it with a horizontal
     * one before the download starts.
     */
    private lateinit var dialogProgress: ProgressDialog
    private lateinit var mAsyncTaskManager: AsyncTaskManager
    /**
     * Set while an error passed in the intent is shown, so the text changes made by
     * readIntentExtras do not hide it; cleared one second later.
     */
    private var errorMessageShown = false
    /**
     * Holds the last root, mock location or GPS dialog so onDestroy can dismiss it.
     */
    private var blockingDialog: AlertDialog? = null
    /**
     * Built once and reused, so its buttons keep the callback from the first
     * showOverlayPermissionDialog call.
     */
    private var overlayPermissionDialog: AlertDialog? = null
    private val logger: AppLogger = LoggerFactory.getLogger(frmWelcome::class.java)
    /**
     * Computed once when the activity object is built, and reused by every permission check on
     * this screen.
     */
    private val requiredPermissions: Array<String> = PermissionHelper.getMissingPermissions()
    /**
     * Any edit to callsign or password hides the field errors. It also hides the general error
     * unless the intent error is still being protected.
     */
    private val loginTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (!errorMessageShown) {
                binding.tvError.visibility = View.INVISIBLE
            }
            binding.tvPasswordError.visibility = View.INVISIBLE
            binding.tvCallsignError.visibility = View.INVISIBLE
        }

        override fun afterTextChanged(s: Editable) {}
    }
    /**
     * Name of the file in the files directory that lists tester callsigns for isTesterBuild.
     */
    private val stagingFileName = "staging.zxc"
    /**
     * The login form is needed when no callsign is saved (callsign 0) or the saved password
     * is empty, and no credentials are pending.
     */
    private val isLoginRequired: Boolean
        get() = (prefs.getCallsign() == 0 || TextUtils.isEmpty(prefs.getPassword())) && prefs.getCredentials() == null

    /**
     * Preferences are loaded and assigned, and the window feature requested, before
     * super.onCreate, since requestWindowFeature has to come before content is added.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val app = applicationContext as TaxiApplication
        val appPrefs = app.prefs

        // Restore preferences
        appPrefs.loadSettings()
        prefs = appPrefs
        dialogProgress = ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        // A second instance started on top of an existing task closes itself before any task
        // manager is created; onDestroy checks for that case.
        if (!isTaskRoot) {
            finish()
            return
        }
        mAsyncTaskManager = AsyncTaskManager(this, dialogProgress)
        binding.tvVersion.text = "Версия ${prefs.getAppVersion()}"
        binding.llPassword.visibility = View.INVISIBLE

        binding.rgAuthMode.setOnCheckedChangeListener { group, checkedId -> onAuthModeChanged(group, checkedId) }
        readIntentExtras()
        refreshUi()
        // Only a fresh start clears the session-active flag; a recreated screen keeps it so
        // onResume can still react to it.
        if (savedInstanceState == null) {
            prefs.saveBooleanPref(resources.getString(R.string.sessionActiveKey), false)
        }
        // The update check starts here only if every required permission is already granted.
        // Otherwise checkDeviceAndLogin starts it later, since any state other than 3 sends login
        // back to updateProgressState.
        runUpdateIfPermitted()
        binding.etPassword.addTextChangedListener(loginTextWatcher)
        binding.etCallsign.addTextChangedListener(loginTextWatcher)
        binding.btnRegister.setOnClickListener { onRegisterClick(it) }
    }

    override fun onDestroy() {
        // -1 makes the next updateProgressState start a new update check. A recreated screen
        // resumes the retained task instead, and a duplicate that closed itself in onCreate never
        // took part in the update.
        if (!isChangingConfigurations && ::mAsyncTaskManager.isInitialized) prefs.getFileStorage().setUpdateState(-1)
        // Dismissing open dialogs here keeps their windows from leaking after the activity is
        // gone.
        dialogProgress.dismiss()
        if (blockingDialog != null) {
            blockingDialog!!.dismiss()
        }
        if (overlayPermissionDialog != null) {
            overlayPermissionDialog!!.dismiss()
        }
        super.onDestroy()
        // Only a configuration change hands the running task to TaskRetainer, where the new
        // instance's updateProgressState picks it up.
        if (isChangingConfigurations) {
            TaskRetainer.retainedTask = mAsyncTaskManager.retainTask()
        }
    }

    override fun onResume() {
        super.onResume()
        // restartSession sets this flag before starting Session. When the user comes back here
        // with it set, the flag is cleared and the screen closes.
        if (prefs.getBooleanPref(resources.getString(R.string.sessionActiveKey))) {
            prefs.saveBooleanPref(resources.getString(R.string.sessionActiveKey), false)
            finish()
        }
        // Refreshed on every resume so credentials changed on other screens show up.
        refreshUi()
    }

    override fun onStart() {
        TaxiApplication.getApp().tracker.setCurrentActivity(this)
        super.onStart()
    }

    override fun needsActiveSession(): Boolean = false

    override fun showsSessionStatus(): Boolean = false

    /**
     * Reads the task's Boolean result; an exception from get() is printed and treated as failure.
     * A cancelled or failed task of either kind sets update state 3, which lets
     * checkDeviceAndLogin go ahead with login.
     */
    override fun onTaskFinished(task: ProgressTask) {
        if (!task.isCancelled) {
            var taskSuccess = false
            try {
                taskSuccess = task.get() as Boolean
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (taskSuccess) {
                // Exact class match. A successful UpdateCheckTask means a download follows, and
                // any other successful task is taken as a finished download.
                if (task.javaClass == UpdateCheckTask::class.java) {
                    dialogProgress = ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT)
                    dialogProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                    dialogProgress.setMessage("Загрузка обновления...")
                    dialogProgress.progress = 0
                    // The maximum is in kilobytes by integer division; for example, an update size
                    // of 2,560,000 bytes gives 2500.
                    dialogProgress.max = prefs.getFileStorage().getUpdateSize() / 1024
                    // Posted to the view's queue so the download task starts after this callback
                    // returns, with the new dialog already in place.
                    binding.tvVersion.post { launchUpdateCheck() }
                } else {
                    // Install update
                    val installAppArchiveFile = if (AppSettings.isNguiPackage(this)) "TaxiAndroid.apk" else if (isTesterBuild()) "${packageName}.staging.apk" else "$packageName.apk"
                    val apkFile = File(prefs.getFilesDirPath() + installAppArchiveFile)
                    if (apkFile.exists()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            val apkUri = FileProvider.getUriForFile(this, packageName, apkFile)
                            val intent = Intent(Intent.ACTION_VIEW)
                                .setDataAndType(apkUri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            startActivity(intent)
                        } else {
                            val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive")
                            startActivity(intent)
                        }
                    } else {
                        Toast.makeText(this, "Архив приложения не найден", Toast.LENGTH_LONG).show()
                    }
                }
            } else {
                prefs.getFileStorage().setUpdateState(3)
            }
        } else prefs.getFileStorage().setUpdateState(3)
    }

    /** Checks the device for root, mock location and disabled GPS before logging in.
     */
    private fun checkDeviceAndLogin() {
        // Login goes ahead only in update state 3. In any other state, pending credentials are
        // dropped, which brings the login form back on the next refreshUi, and the update flow
        // runs again.
        if (prefs.getFileStorage().getUpdateState() == 3) {
            ensureOverlayPermission {
                logger.info("Нажата кнопка 'ПОДКЛЮЧИТЬСЯ'")
                // Checks run in the order root, mock location, GPS; the first that fails shows a
                // blocking dialog and login stops there.
                if (resources.getBoolean(R.bool.checkRoot) && DeviceSecurityChecks.isRooted()) {
                    logger.info("Rooted device")
                    blockingDialog = AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Запуск запрещен")
                        .setMessage("Запуск программы запрещен на рутованных устройствах.")
                        .setPositiveButton(android.R.string.ok, null).show()
                } else
                    if (resources.getBoolean(R.bool.checkMockLocation) && DeviceSecurityChecks.isMockLocationEnabled(this)) {
                        logger.info("FakeGPS enabled")
                        blockingDialog = AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("Запуск запрещен")
                            .setMessage("На вашем устройстве включена эмуляция GPS. Для продолжения работы выключите ее в настройках устройства.")
                            .setPositiveButton(android.R.string.ok, null).show()
                    } else if (resources.getBoolean(R.bool.requireGps) && !DeviceSecurityChecks.isGpsEnabled(this)) {
                        blockingDialog = AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("Включите GPS")
                            .setMessage("На вашем устройстве выключен GPS. Для продолжения работы включите его в настройках устройства.")
                            .setPositiveButton(android.R.string.ok, null).show()
                    } else {
                        // When a license agreement is needed, frmLicenseInfo opens with request 1,
                        // and onActivityResult starts the session on RESULT_OK. The return leaves
                        // only this lambda.
                        if (prefs.needsLicenseAgreement()) {
                            val intent = Intent()
                            intent.setClass(this, frmLicenseInfo::class.java)

                            // call frmLicenseInfo for result
                            this.startActivityForResult(intent, 1)
                            return@ensureOverlayPermission
                        }
                        restartSession()
                    }
            }
        } else {
            prefs.setCredentials(null)
            updateProgressState()
        }
    }

    private fun openRegistration() {
        val registerIntent = Intent(this, frmRegisterInfo::class.java)
        this.startActivity(registerIntent)
    }

    /**
     * Takes a View parameter so it can serve as a click handler; the same holds for the other
     * onbtnClick methods.
     */
    fun onbtnClickAbout(@Suppress("UNUSED_PARAMETER") view: View) {
        startActivity(Intent(baseContext, frmAbout::class.java))
    }

    /**
     * Stopping Session and clearing the session-active flag before finishing keeps a later
     * instance's onResume from closing that screen.
     */
    fun onbtnClickExit(@Suppress("UNUSED_PARAMETER") view: View) {
        stopService(Intent(baseContext, Session::class.java))
        prefs.saveBooleanPref(resources.getString(R.string.sessionActiveKey), false)
        finish()
    }

    fun onbtnClickPrefs(@Suppress("UNUSED_PARAMETER") view: View) {
        // Request 4: onActivityResult reloads settings and may store a callsign and password from
        // the result.
        startActivityForResult(Intent(baseContext, frmPrefs::class.java), 4)
    }

    /**
     * With the form showing, this validates and stores credentials, then calls itself again.
     * Otherwise it goes to the device checks, after runtime permissions on API 23 and later.
     */
    fun onBtnLogin(@Suppress("UNUSED_PARAMETER") view: View?) {
        if (isLoginRequired) {
            validateAndSubmitLogin()
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                checkDeviceAndLogin()
            } else {
                checkPermissionsThenStart()
            }
        }
    }

    private fun validateAndSubmitLogin() {
        // Hand-rolled trim that drops chars up to ' ' at both ends: the first phase advances
        // startPos, the second walks endPos back. For "  42 " it ends with startPos 2 and endPos
        // 3, giving "42". An all-blank or empty field gives an empty string.
        var trimDone = false
        val loginStr = binding.etCallsign.text.toString()
        var startPos = 0
        var endPos = loginStr.length - 1
        while (startPos <= endPos) {
            val startMatched = loginStr[if (!trimDone) startPos else endPos].code <= ' '.code
            if (!trimDone) {
                if (!startMatched) {
                    trimDone = true
                } else {
                    startPos++
                }
            } else {
                if (!startMatched) {
                    break
                }
                endPos--
            }
        }

        val enteredLogin: String = loginStr.subSequence(startPos, endPos + 1).toString()
        if (TextUtils.isEmpty(enteredLogin)) {
            binding.tvCallsignError.visibility = View.VISIBLE
            binding.tvCallsignError.text = "Необходимо указать позывной"
            return
        }
        // Same trim, applied to the password field.
        var passTrimDone = false
        val passStr = binding.etPassword.text.toString()
        var passStartPos = 0
        var passEndPos = passStr.length - 1
        while (passStartPos <= passEndPos) {
            val passStartMatched =
                passStr[if (!passTrimDone) passStartPos else passEndPos].code <= ' '.code
            if (!passTrimDone) {
                if (!passStartMatched) {
                    passTrimDone = true
                } else {
                    passStartPos++
                }
            } else {
                if (!passStartMatched) {
                    break
                }
                passEndPos--
            }
        }
        val enteredPassword = passStr.subSequence(passStartPos, passEndPos + 1).toString()

        // flag for login with user & password pair, if unchecked - random password will be used
        if (TextUtils.isEmpty(enteredPassword) && binding.rbPassword.isChecked) {
            binding.tvPasswordError.visibility = View.VISIBLE
            binding.tvPasswordError.text = "Необходимо указать пароль"
            return
        }

        var code: Int
        val password: String
        // The length check and the stored password use the raw field text, not the trimmed value.
        // In random-password mode neither check applies.
        if (binding.etPassword.text.toString().length < 6 && binding.rbPassword.isChecked) {
            binding.tvPasswordError.visibility = View.VISIBLE
            binding.tvPasswordError.text =
                "Пароль должен состоять минимум из " + 6 + " символов"
            return
        } else {
            // The callsign text is parsed as Int. With credentials now pending, isLoginRequired
            // turns false, so the onBtnLogin call below takes the permission and device check
            // path.
            code = enteredLogin.toInt()
            if (!binding.rbPassword.isChecked) {
                // use random password
                password = generateRandomPassword()
                prefs.setCredentials(Credentials(code, password))
                // Random mode sets the force-update flag and password mode clears it;
                // readIntentExtras skips refilling a passed password while it is set.
                prefs.setForceUpdate(true)
            } else {
                password = binding.etPassword.text.toString()
                prefs.setCredentials(Credentials(code, password))
                prefs.setForceUpdate(false)
            }
            onBtnLogin(binding.tvCallsign)
        }
    }

    /**
     * Acts on the stored update state: -1 starts a fresh UpdateCheckTask, 1 resumes a retained
     * task with the check message, and 2 resumes it with a horizontal download dialog. The three
     * checks are separate ifs, so the state is read again for each.
     */
    private fun updateProgressState() {
        if (prefs.getFileStorage().getUpdateState() == -1) {
            dialogProgress.setMessage("Проверка обновления")
            val fileDownloadTask = UpdateCheckTask(prefs)
            mAsyncTaskManager.setupTask(fileDownloadTask, dialogProgress)
        }
        if (prefs.getFileStorage().getUpdateState() == 1) {
            dialogProgress.setMessage("Проверка обновления")
            resumeRetainedTask()
        }
        if (prefs.getFileStorage().getUpdateState() == 2) {
            dialogProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            dialogProgress.setMessage("Загрузка обновления...")
            dialogProgress.progress = 0
            dialogProgress.max = prefs.getFileStorage().getUpdateSize() / 1024
            resumeRetainedTask()
        }
    }

    /**
     * @return password of 10 random lowercase letters and digits
     */
    private fun generateRandomPassword(): String {
        // Each of the 10 chars is a coin flip between a letter and a digit. 97 + (26 * nextFloat)
        // stays in 97..122 because nextFloat is below 1; for example, 0.5 gives 110, 'n'.
        val random = SecureRandom()
        val password = StringBuilder(10)
        for (i in 0 until 10) {
            if (random.nextBoolean()) {
                password.append((97 + (26 * random.nextFloat()).toInt()).toChar())
            } else {
                password.append(random.nextInt(10))
            }
        }
        return password.toString()
    }

    private fun restartSession() {
        // The proxy is switched off and the session-active flag set before Session is stopped and
        // started again.
        prefs.setProxyEnabled(false)
        prefs.saveBooleanPref(resources.getString(R.string.sessionActiveKey), true)
        stopService(Intent(baseContext, Session::class.java))
        startService(Intent(baseContext, Session::class.java))
    }

    /**
     * Hands a task retained across a configuration change back to the task manager.
     */
    private fun resumeRetainedTask() {
        // Only the first caller gets the task; clearing the holder keeps a later call from handing
        // it over twice.
        val oldTask = TaskRetainer.retainedTask
        if (oldTask != null) {
            mAsyncTaskManager.handleRetainedTask(oldTask)
            TaskRetainer.retainedTask = null
        }
    }

    /**
     * True when the saved callsign appears in the staging file, which holds comma-separated
     * callsigns or inclusive a-b ranges; for example, "5,10-20" matches callsign 15. Lines are
     * joined without a separator, and any read or parse error is logged and gives false.
     */
    private fun isTesterBuild(): Boolean = try {
        val stagingFileNamePath: File = File(prefs.getFilesDirPath() + stagingFileName)
        if (stagingFileNamePath.exists()) {
            val sb = readFileText(stagingFileNamePath)
            val posyvnoi = prefs.getCallsign()
            if (posyvnoi != 0 && sb.isNotEmpty()) {
                sb.split(",").any {
                    (!it.contains("-") && posyvnoi == it.toInt()) || (it.contains("-") && posyvnoi >= it.split("-").let { ids -> ids[0].toInt() } && posyvnoi <= it.split("-").let { ids -> ids[1].toInt() })
                }
            } else false
        } else false
    } catch (se: Exception) {
        logger.info("Ошибка чтения данных о тестировщиках $se")
        false
    }

    /**
     * Concatenates all lines with the line breaks dropped.
     */
    private fun readFileText(filePath: File): StringBuilder {
        val sb = StringBuilder()
        val br = BufferedReader(FileReader(filePath))
        var sCurrentLine: String? = br.readLine()
        while (sCurrentLine != null) {
            sb.append(sCurrentLine)
            sCurrentLine = br.readLine()
        }
        br.close()
        return sb
    }

    /**
     * On API 23 and later without overlay permission, the dialog decides whether login goes on.
     * Below that, or with the permission granted, login goes on at once.
     */
    private fun ensureOverlayPermission(continueLogin: () -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            showOverlayPermissionDialog(continueLogin)
        } else {
            continueLogin()
        }
    }

    /**
     * When PermissionHelper.requestMissing returns true, login goes on. Otherwise
     * frmRuntimePermissionInfo opens with request 2, and its RESULT_OK calls onBtnLogin again.
     */
    private fun checkPermissionsThenStart() {
        if (PermissionHelper.requestMissing(this, requiredPermissions)) {
            checkDeviceAndLogin()
        } else {
            // запрос runtime переменных
            startRuntimePermissionActivity(2)
        }
    }

    /**
     * Fills the form from extras: an error text, a non-zero callsign, and a password that also
     * selects password mode.
     */
    private fun readIntentExtras() {
        val extras = intent.extras
        if (extras != null) {
            val errorText = extras.getString("ext_error_message", null)
            if (errorText != null) {
                errorMessageShown = true
                binding.tvError.text = errorText
                binding.tvError.visibility = View.VISIBLE
            }
            val pozivnoy = extras.getInt("ext_pozivnoy", 0)
            if (pozivnoy != 0) {
                binding.etCallsign.setText(pozivnoy.toString())
            }
            val password = extras.getString("ext_password", null)
            if (password != null && !prefs.isForceUpdate()) {
                binding.etPassword.setText(password)
                binding.rbPassword.isChecked = true
            }
        }
        // Runs even without extras; after one second, typing hides the intent error again.
        binding.etPassword.postDelayed({ errorMessageShown = false }, 1000)
    }

    /**
     * Skip goes on with login right away. Settings opens the overlay screen with request 1001,
     * which onActivityResult has no case for, so login continues only when the button is pressed
     * again.
     */
    private fun showOverlayPermissionDialog(continueLogin: () -> Unit) {
        if (overlayPermissionDialog == null) {
            overlayPermissionDialog =
                AlertDialog.Builder(this)
                    .setTitle(R.string.overlayDialogTitle)
                    .setMessage(R.string.overlayDialogMessage)
                    .setNegativeButton(R.string.overlayDialogSkip) { di, i ->
                        continueLogin()
                    }
                    .setPositiveButton(R.string.overlayDialogSettings) { di, i ->
                        startActivityForResult(
                            Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:$packageName")
                            ),
                            1001
                        )
                    }
                    .create()
        }
        overlayPermissionDialog?.show()
    }

    private fun showKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(binding.etPassword, 0)
    }

    private fun startRuntimePermissionActivity(requestCode: Int) {
        startActivityForResult(Intent(this, frmRuntimePermissionInfo::class.java), requestCode)
    }

    /**
     * Before API 23 everything counts as granted, and an empty permission list also passes.
     */
    private fun runUpdateIfPermitted() {
        var permissionsGranted = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (permission in requiredPermissions) {
                permissionsGranted = permissionsGranted && checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
            }
        }
        if (permissionsGranted) {
            updateProgressState()
        }
    }

    /**
     * Shows either the login form or the logged-in panel according to isLoginRequired; the
     * register button appears only when the registrationInfo string is non-empty.
     */
    private fun refreshUi() {
        binding.tvCallsignError.visibility = View.INVISIBLE
        binding.tvPasswordError.visibility = View.INVISIBLE
        if (isLoginRequired) {
            binding.llLogin.visibility = View.VISIBLE
            val pozivnoy = prefs.getCallsign()
            if (pozivnoy != 0) {
                binding.etCallsign.setText(pozivnoy.toString())
            }
            if (!TextUtils.isEmpty(resources.getString(R.string.registrationInfo))) {
                binding.btnRegister.visibility = View.VISIBLE
            }
            binding.llLoggedIn.visibility = View.INVISIBLE
        } else {
            binding.llLogin.visibility = View.INVISIBLE
            binding.btnRegister.visibility = View.INVISIBLE
            binding.llLoggedIn.visibility = View.VISIBLE
            binding.tvError.visibility = View.INVISIBLE
            updateTicketLabel()
        }
    }

    /**
     * A saved callsign wins over the code of pending credentials.
     */
    private fun updateTicketLabel() {
        if (prefs.getCallsign() != 0 || prefs.getCredentials() != null) {
            binding.tvCallsign.text = "Позывной: " + (if (prefs.getCallsign() != 0) prefs.getCallsign() else prefs.getCredentials()?.getCode() ?: 0)
        } else {
            binding.tvCallsign.text = "Позывной не указан"
        }
    }

    /**
     * Only a checked password button shows the password field and keyboard; any other choice hides
     * the field and clears the entered password.
     */
    private fun onAuthModeChanged(group: RadioGroup, checkedId: Int) {
        val checkedRadioButton = group.findViewById<RadioButton>(checkedId)
        if (checkedRadioButton == binding.rbPassword) {
            val isChecked = checkedRadioButton.isChecked
            if (isChecked) {
                binding.llPassword.visibility = View.VISIBLE
                binding.etPassword.requestFocus()
                showKeyboard()
                return
            }
        }
        binding.llPassword.visibility = View.INVISIBLE
        binding.etPassword.setText("")
        binding.etCallsign.requestFocus()
    }

    private fun onRegisterClick(v: View) {
        // Same permission gate as login, but with request 3, whose RESULT_OK clicks the register
        // button again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            openRegistration()
        } else {
            if (PermissionHelper.requestMissing(this, requiredPermissions)) {
                openRegistration()
            } else {
                // запрос runtime переменных
                startRuntimePermissionActivity(3)
            }
        }
    }

    /**
     * Request 1 is the license screen, 2 and 3 the permission screen for login and registration,
     * and 4 the settings screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            requestCode == 1 && resultCode == Activity.RESULT_OK -> {
                restartSession()
            }
            (requestCode == 2 || requestCode == 3) && resultCode == Activity.RESULT_OK -> {
                if (requestCode == 2) {
                    onBtnLogin(null)
                } else {
                    binding.btnRegister.performClick()
                }
            }
            requestCode == 4 && resultCode == Activity.RESULT_OK && data != null -> {
                // the hosts and ports just set are used from the next Connect on
                prefs.loadSettings()
                val extras = data.extras
                // A callsign in the result replaces the saved one. Without a password extra a
                // random one is stored, and pending credentials are cleared so the saved pair is
                // used.
                if (extras != null && extras.containsKey("param_posyvnoi")) {
                    val code = extras.getInt("param_posyvnoi")
                    val password = if (extras.containsKey("param_password")) {
                        extras.getString("param_password")!!
                    } else {
                        generateRandomPassword()
                    }
                    prefs.saveCallsign(code)
                    prefs.savePassword(password)
                    prefs.setCredentials(null)
                    refreshUi()
                }
            }
        }
    }

    /**
     * Starts the UpdateDownloadTask with the horizontal dialog built in onTaskFinished.
     */
    private fun launchUpdateCheck() {
        val fileDownloadTask = UpdateDownloadTask(prefs)
        mAsyncTaskManager.setupTask(fileDownloadTask, dialogProgress)
    }

    companion object
}
