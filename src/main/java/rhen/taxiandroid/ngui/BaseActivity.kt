/*
 * Base class for the app's screens, which builds each screen's view binding and applies the theme,
 * orientation and audio stream from AppSettings. Before anything else, onCreate checks that a
 * Session exists and restarts from the welcome screen if none does. While a screen is resumed, two
 * Handlers run. One checks once, after a second, for pending messages. The other polls the session
 * every second to refresh its token. Both are cancelled in onPause. A single progress dialog is
 * shared by showProgress and hideProgress.
 */
package rhen.taxiandroid.ngui

import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import androidx.activity.ComponentActivity
import androidx.viewbinding.ViewBinding
import app.model.AppSettings
import org.slf4j.LoggerFactory
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.ngui.register.frmRegister
import rhen.taxiandroid.ngui.register.frmRegisterInfo
import rhen.taxiandroid.ngui.register.frmRegisterPhotoViewer

/**
 * bindingInflater is usually a generated binding's inflate function. It is called only when
 * hasLayout returns true.
 */
abstract class BaseActivity<B : ViewBinding>(private val bindingInflater: (LayoutInflater) -> B) :
    ComponentActivity() {

    lateinit var prefs: AppSettings
        protected set

    /**
     * The session is looked up on first read of session and then cached. If no current session
     * exists at that moment, the read throws.
     */
    private val sessionLazy: Lazy<Session> =
        lazy { return@lazy Session.getCurrent()!! }

    val session: Session
        get() = sessionLazy.value

    private var progressDialog: ProgressDialog? = null
    private val messageHandler = Handler()
    private val keepAliveHandler = Handler()
    private val logger = LoggerFactory.getLogger(javaClass)
    private val messageCheckRunnable: Runnable =
        Runnable { showPendingMessages() }

    private var bindingValue: B? = null

    /**
     * This throws until onCreate has inflated the layout.
     */
    val binding: B
        get() = requireNotNull(bindingValue)

    /**
     * When the current session holds any messages, this launches frmMessage. It needs NEW_TASK
     * because it starts the activity through the application context.
     */
    private fun showPendingMessages() {
        when {
            !Session.getCurrent()?.pendingMessages.isNullOrEmpty() -> {
                val uiMessageActivity = Intent(baseContext, frmMessage::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                )
                application.startActivity(uiMessageActivity)
            }
        }
    }

    /**
     * This reschedules itself every 1000 ms until onPause clears keepAliveHandler. Each pass
     * refreshes the token when the session exists but is not active.
     */
    private fun keepAlive() {
        val session = Session.getCurrent()
        if (session != null && !session.state.isActive()) {
            session.refreshToken()
        }
        keepAliveHandler.postDelayed(
            { keepAlive() },
            1000
        )
    }

    /**
     * orientation 0 to 3 selects an orientation, and any other value leaves it unchanged.
     */
    private fun applyOrientation(orientation: Int) {
        when (orientation) {
            0 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            1 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            2 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            3 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        }
    }

    /**
     * The theme has to be applied before super.onCreate and setContentView, or the views are built
     * with the previous theme.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The listed screens, and any screen whose needsActiveSession returns false, are allowed
        // to open with no session.
        if (Session.getCurrent() == null && needsActiveSession() &&
            this !is frmRegister &&
            this !is frmRegisterInfo &&
            this !is frmRegisterPhotoViewer &&
            this !is frmRuntimePermissionInfo &&
            this !is frmWelcome &&
            this !is frmLicenseInfo &&
            this !is frmFcmMessage
        ) {
            // Without a session, restart from the welcome screen and end the process
            val welcomeIntent = Intent(baseContext, frmWelcome::class.java).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(welcomeIntent)
            Runtime.getRuntime().exit(0)
        }
        logger.debug("onCreate")
        prefs = (application as TaxiApplication).prefs
        if (isThemeAware()) {
            if (prefs.isDayTheme) {
                setTheme(R.style.AppTheme_Day)
            } else {
                setTheme(R.style.AppTheme_Night)
            }
        }
        super.onCreate(savedInstanceState)
        if (hasLayout()) {
            // Without a layout, binding stays unset and reading it throws.
            bindingValue = bindingInflater.invoke(layoutInflater)
            setContentView(binding.root)
        }
        if (isOrientationAware()) {
            applyOrientation(prefs.screenOrientation)
        }
        // This makes the hardware volume keys on every screen adjust the music stream.
        volumeControlStream = AudioManager.STREAM_MUSIC
    }

    override fun onDestroy() {
        logger.debug("onDestroy")
        super.onDestroy()
        // Any open progress dialog is dismissed so that it does not outlive its window.
        hideProgress()
    }

    override fun onNewIntent(intent: Intent) {
        logger.debug("onNewIntent")
        super.onNewIntent(intent)
    }

    override fun onPause() {
        logger.debug("onPause")
        // frmMessage does not schedule the message check, so it has nothing to cancel. This keeps
        // the message screen from relaunching itself.
        if (this !is frmMessage) {
            messageHandler.removeCallbacksAndMessages(null)
        }
        super.onPause()
        // This stops the keepAlive loop that onResume started. Otherwise the loop would keep
        // running while the screen is in the background.
        keepAliveHandler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        logger.debug("onResume")
        if (this !is frmMessage) {
            messageHandler.postDelayed(messageCheckRunnable, 1000)
        }
        // The resumed screen's class name is stored as the current screen in AppSettings.
        prefs.setCurrScreen(this::class.java.name)
        super.onResume()
        keepAlive()
    }

    override fun onStart() {
        logger.debug("onStart")
        val service = Session.getCurrent()?.service
        if (service != null) {
            // This attaches each started screen to the session's service, when one exists.
            service.attach(this)
        }
        super.onStart()
    }

    override fun onStop() {
        logger.debug("onStop")
        super.onStop()
    }

    /**
     * A screen that can run without a session overrides this with false.
     */
    open fun needsActiveSession(): Boolean {
        return true
    }

    open fun showsSessionStatus(): Boolean {
        return true
    }

    open fun hasLayout(): Boolean {
        return true
    }

    open fun isThemeAware(): Boolean {
        return true
    }

    open fun isOrientationAware(): Boolean {
        return true
    }

    /**
     * Only one dialog is kept. An open one is replaced, and nothing is shown once the activity is
     * finishing. The dialog can't be cancelled by the user, so hideProgress must close it.
     */
    open fun showProgress() {
        if (isFinishing) {
            return
        }
        hideProgress()
        progressDialog = ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT).apply {
            setMessage("Загрузка данных...")
            isIndeterminate = true
            setCancelable(false)
            show()
        }
    }

    /**
     * Errors from dismiss are only logged, and the field is cleared in every case, so calling this
     * twice is harmless.
     */
    open fun hideProgress() {
        if (progressDialog?.isShowing == true) {
            try {
                progressDialog?.dismiss()
            } catch (e: Exception) {
                logger.error("hideProgress error", e)
            }
        }
        progressDialog = null
    }
}
