/*
 * Shows a menu of actions for one stand, whose index, name and current marks arrive as intent
 * extras read in onCreate. The driver can mark or unmark themselves on the stand, set or clear it
 * as the finish area, list the crews on it, or open its free-order list. Each session call runs on
 * the IO dispatcher, wrapped in RefreshScreenAction and then HideScreenAction contexts on Main,
 * after which the activity finishes. Unmarking, and marking while already marked on some stand,
 * first open frmConfirmation for a result, and onActivityResult uses the request code to pick the
 * session call.
 */
package rhen.taxiandroid.ngui

import logging.LoggerFactory
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.Drawable
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.view.Window
import androidx.lifecycle.lifecycleScope
import app.res.HideScreenAction
import app.res.RefreshScreenAction
import rhen.taxiandroid.ngui.databinding.StoyanMenuBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class frmStoyanMenu : BaseActivity<StoyanMenuBinding>(StoyanMenuBinding::inflate)
{
    /**
     * The two request codes must differ, because onActivityResult tells the two confirmations
     * apart only by this value.
     */
    private val uncheckRequestCode = 1
    private val checkRequestCode = 2
    /**
     * These four fields are filled from intent extras in onCreate, and every click handler reads
     * them, so they hold nothing useful before onCreate has run.
     */
    private var stoyanIndex = 0
    private lateinit var stoyanName: String
    private var checked = false
    private var checkedFinish = false

    private val menuLogger = LoggerFactory.getLogger(frmStoyanMenu::class.java)
    /**
     * Only RESULT_OK with a known request code triggers a session call. A cancelled confirmation
     * still shows and hides the screen action and finishes this menu.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)
        lifecycleScope.launch {
            withContext(Dispatchers.Main, RefreshScreenAction(true, this@frmStoyanMenu))
            // The finally block runs the hide step even if the session call throws. In that case
            // the exception propagates and finish below is skipped.
            try {
                withContext(Dispatchers.IO) {
                    if (resultCode == RESULT_OK && requestCode == uncheckRequestCode)
                        session.unmarkOnStoyan()
                    if (resultCode == RESULT_OK && requestCode == checkRequestCode)
                        session.markOnStoyan(stoyanIndex)
                }
            } finally {
                withContext(Dispatchers.Main, HideScreenAction(true, this@frmStoyanMenu))
            }
            finish()
        }
    }

    fun onClickBtnBack(view: View) = finish()

    fun onClickBtnCheck(view: View)
    {
        // The checked flag comes from the extras and is not re-read here. If the driver is not
        // marked on this stand but the state storage says they are marked somewhere, moving the
        // mark is confirmed first. Otherwise they are marked directly.
        if (!checked) {
            if (session.getStateStorage().isCheckedOnStoyan) {
                val intent = Intent(this, frmConfirmation::class.java)
                intent.putExtra("namebutton", "Отметить на другой стоянке")
                intent.putExtra("text", "ВЫ УВЕРЕНЫ ?")
                intent.putExtra("iconid", R.drawable.mark)
                intent.putExtra("visiblebtn", true)
                startActivityForResult(intent, checkRequestCode)
            } else {
                lifecycleScope.launch {
                    withContext(Dispatchers.Main, RefreshScreenAction(true, this@frmStoyanMenu))
                    try {
                        withContext(Dispatchers.IO) { session.markOnStoyan(stoyanIndex) }
                    } finally {
                        withContext(Dispatchers.Main, HideScreenAction(true, this@frmStoyanMenu))
                    }
                    finish()
                }
            }
        } else {
            val intent = Intent(this, frmConfirmation::class.java)
            intent.putExtra("namebutton", "Снять с отметки?")
            intent.putExtra("text", "ВЫ УВЕРЕНЫ ?")
            intent.putExtra("iconid", R.drawable.unmark)
            intent.putExtra("visiblebtn", true)
            startActivityForResult(intent, uncheckRequestCode)
        }
    }

    fun onClickBtnCheckFinish(view: View)
    {
        lifecycleScope.launch {
            withContext(Dispatchers.Main, RefreshScreenAction(true, this@frmStoyanMenu))
            try {
                withContext(Dispatchers.IO) {
                    // The checkedFinish extra decides the direction: false sets this stand as the
                    // finish area, true clears it.
                    if (!checkedFinish)
                        session.markFinishRayon(stoyanIndex)
                    else
                        session.unmarkFinishRayon(stoyanIndex)
                }
            } finally {
                withContext(Dispatchers.Main, HideScreenAction(true, this@frmStoyanMenu))
            }
            finish()
        }
    }

    fun onClickBtnEkips(view: View)
    {
        lifecycleScope.launch {
            withContext(Dispatchers.Main, RefreshScreenAction(true, this@frmStoyanMenu))
            try {
                withContext(Dispatchers.IO) { session.showEkipsOnStoyan(stoyanIndex, stoyanName) }
            } finally {
                withContext(Dispatchers.Main, HideScreenAction(true, this@frmStoyanMenu))
            }
            finish()
        }
    }

    fun onClickBtnFreeOrder(view: View)
    {
        menuLogger.debug("getSession().getPrefs().getShowFreeOrder_strict()= ${session.getPrefs().getShowFreeOrder_strict()}")
        // In strict mode, free orders are shown only when the GPS provider is enabled and the
        // driver is marked on a stand. Otherwise a closable dialog explains this, and the method
        // returns with the menu still open. Outside strict mode neither check runs.
        if (session.getPrefs().getShowFreeOrder_strict()) {
            val manager = getSystemService(LOCATION_SERVICE) as LocationManager
            menuLogger.debug("manager.isProviderEnabled( LocationManager.GPS_PROVIDER )= ${manager.isProviderEnabled(LocationManager.GPS_PROVIDER)}")
            menuLogger.debug("getSession().getStateStorage().isCheckedOnStoyan()= ${session.getStateStorage().isCheckedOnStoyan}")
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || !session.getStateStorage().isCheckedOnStoyan) {
                val builder = AlertDialog.Builder(this)
                builder.setMessage("Для просмотра свободных заказов водитель должен быть отмечен на стоянке и должен быть включен GPS")
                        .setCancelable(true)
                        .setNegativeButton("Закрыть", null)
                val alert = builder.create()
                alert.show()
                return
            }
        }
        // The list activity receives the same index and name, with freelist set to true.
        startActivity(
                Intent(this, frmFreeOrderList::class.java)
                        .putExtra("stoyanidx", stoyanIndex)
                        .putExtra("stoyanname", stoyanName)
                        .putExtra("freelist", true))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        // The non-null assertion throws if the activity is started without any extras. Missing
        // individual keys fall back to 0, false or an empty name.
        val extras = intent.extras!!
        stoyanIndex = extras.getInt("stoyanidx")
        stoyanName = extras.getString("stoyanname") ?: ""
        checked = extras.getBoolean("checked")
        checkedFinish = extras.getBoolean("checkedfinish")
        binding.stoyanNameText.text = stoyanName
        val imageButtonsMode = prefs.getImageButtonsMode()
        // Modes 1 and 3 put the icon left of the text, the others above it
        val iconOnLeft = (imageButtonsMode == 1) || (imageButtonsMode == 3)
        if (!checked) {
            binding.checkButton.text = "Отметить на стоянке"
            // The arguments are left, top, right and bottom, so the icon takes either the left
            // slot or the top slot, never both.
            binding.checkButton.setCompoundDrawablesWithIntrinsicBounds(if (iconOnLeft) markDrawable else null,if (iconOnLeft) null else markDrawable, null, null)
        }
        else {
            binding.checkButton.text = "Снять со стоянки"
            binding.checkButton.setCompoundDrawablesWithIntrinsicBounds(if (iconOnLeft) unmarkDrawable else null,if (iconOnLeft) null else unmarkDrawable, null, null)
        }
        // A server maximum of 0 for finish areas disables the finish button, while its text and
        // icon are still set below.
        binding.finishButton.isEnabled = session.getServerSettings().getMaxFinishRayonCnt() != 0
        if (!checkedFinish) {
            binding.finishButton.text = "Район окончания"
            binding.finishButton.setCompoundDrawablesWithIntrinsicBounds(if (iconOnLeft) markDrawable else null, if (iconOnLeft) null else markDrawable, null, null)
        }
        else {
            binding.finishButton.text = "Убрать район окончания"
            binding.finishButton.setCompoundDrawablesWithIntrinsicBounds(if (iconOnLeft) unmarkDrawable else null, if (iconOnLeft) null else unmarkDrawable, null, null)
        }
    }

    /**
     * Both drawables are lazy, so resources are read only on first use in onCreate, once the
     * activity is attached to its context. Each is loaded at most once.
     */
    private val markDrawable: Drawable by lazy { resources.getDrawable(R.drawable.mark) }
    private val unmarkDrawable: Drawable by lazy { resources.getDrawable(R.drawable.unmark) }

    companion object
}
