/*
 * Shared base for menu screens: MenuAdapter lays out menu records two per row, and radio dialogs
 * set the payment flag, the order flag and the day/night mode. Subclasses supply the records and a
 * view refresh. A flag dialog sends the choice through session, stores it in prefs only if sending
 * succeeds, and then calls updateView either way.
 */
package app.menu

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.viewbinding.ViewBinding
import rhen.taxiandroid.ngui.R
import rhen.taxiandroid.ngui.databinding.MenuItemBinding
import logging.AppLogger
import logging.LoggerFactory
import app.net.NetException
import rhen.taxiandroid.ngui.BaseActivity
import rhen.taxiandroid.ngui.frmMessageList
import rhen.taxiandroid.ngui.frmReservationOrderList
import rhen.taxiandroid.system.MainMenuRec

abstract class BaseMenuActivity<B : ViewBinding>
public constructor (bindingInflater: (LayoutInflater) -> B) :
    BaseActivity<B>(bindingInflater) {
  private var dialog: Dialog? = null
  protected val logger: AppLogger = LoggerFactory.getLogger(javaClass)
  /**
   * Renaming the generated setter avoids a JVM signature clash with setMenuAdapter below. The
   * adapter must be assigned before refreshMenu runs, or the lateinit access throws.
   */
  @set:JvmName("assignMenuAdapter")
  protected lateinit var menuAdapter: MenuAdapter

  protected fun setMenuAdapter(adapter: MenuAdapter) {
    menuAdapter = adapter
  }

  protected abstract fun getMenuItems(): List<MainMenuRec>

  protected abstract fun updateView()

  /**
   * A NetException leaves prefs unchanged and shows an error message. updateView still runs, so
   * the screen reflects whatever prefs now hold.
   */
  private fun submitPaymentFlag(direct: Boolean) {
    try {
      session.sendPaymentFlag(direct)
      prefs.setPaymentFlag(direct)
    } catch (e: NetException) {
      session.showMessage("Ошибка", "Произошла ошибка при отправке данных")
      e.printStackTrace()
    }
    updateView()
  }

  /**
   * Same order of steps as submitPaymentFlag, but a failure is reported with a short Toast
   * instead.
   */
  private fun submitOrderFlag(direct: Boolean) {
    try {
      session.sendOrderFlag(direct)
      prefs.setOrderFlag(direct)
    } catch (e: NetException) {
      e.printStackTrace()
      Toast.makeText(this, "Ошибка при обращение к серверу!", Toast.LENGTH_SHORT).show()
    }
    updateView()
  }

  protected fun createDialog(): Dialog {
    val dialog = Dialog(this)
    if (prefs.isDarkTheme()) {
      val window = dialog.window
      window!!
      val view = window.decorView
      // The filter multiplies by black, which clears the original colour, and then adds
      // dialogBackground, so the background becomes exactly that colour.
      view.background.colorFilter = LightingColorFilter(Color.BLACK, resources.getColor(R.color.dialogBackground))
    }
    dialog.setContentView(R.layout.radio_dialog)
    // Only the newest dialog is kept for onDestroy to dismiss; an earlier dialog is replaced here
    // and is no longer dismissed.
    this.dialog = dialog
    return dialog
  }

  protected fun createTypeRadio(dialog: Dialog, type: String): RadioButton {
    val rb = RadioButton(this)
    // "auto" and "day" get their own labels; any other type string is labelled as night mode.
    rb.text =
        if (type == "auto") {
          getString(R.string.modeAuto)
        } else if (type == "day") {
          getString(R.string.modeDay)
        } else {
          getString(R.string.modeNight)
        }
    rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
    val type2 = this.prefs.getDayNightMode()
    val result = type2 == type
    rb.isChecked = result
    // Picking a mode stores it and then finishes this activity, rather than applying the mode in
    // place.
    rb.setOnClickListener {
      dialog.dismiss()
      this.prefs.setDayNightMode(type)
      finish()
    }
    return rb
  }

  protected fun createRadio(name: String): RadioButton {
    val radioButton = RadioButton(this)
    radioButton.text = name
    radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
    return radioButton
  }

  protected fun openMessageList() {
    startActivity(Intent(baseContext, frmMessageList::class.java))
    finish()
  }

  protected fun openReservationList() {
    startActivity(Intent(this, frmReservationOrderList::class.java))
    finish()
  }

  protected fun showPaymentDialog() {
    val dialog = createDialog()
    val text = getString(R.string.paymentDialogTitle)
    dialog.setTitle(text)
    // This lookup works only because createDialog already set radio_dialog, which must contain
    // radioGroup, as the content view.
    val rg = dialog.findViewById<RadioGroup>(R.id.radioGroup)
    val text2 = getString(R.string.yes)
    val rbPredv = createRadio(text2)
    // The yes button starts checked when the stored flag is set, and the no button otherwise. A
    // tap dismisses the dialog and submits true or false.
    rbPredv.isChecked = prefs.isPaymentFlag()
    val predvHandler =
        View.OnClickListener {
          dialog.dismiss()
          submitPaymentFlag(true)
        }
    rbPredv.setOnClickListener(predvHandler)
    val text3 = getString(R.string.no)
    val rbNalich = createRadio(text3)
    rbNalich.isChecked = !prefs.isPaymentFlag()
    val nalichHandler =
        View.OnClickListener {
          dialog.dismiss()
          submitPaymentFlag(false)
        }
    rbNalich.setOnClickListener(nalichHandler)
    rg.addView(rbPredv)
    rg.addView(rbNalich)
    dialog.show()
  }

  protected fun showOrderDialog() {
    val dialog = createDialog()
    val text = getString(R.string.orderDialogTitle)
    dialog.setTitle(text)
    val rg = dialog.findViewById<RadioGroup>(R.id.radioGroup)
    val text2 = getString(R.string.yes)
    val rbPredv = createRadio(text2)
    rbPredv.isChecked = prefs.isOrderFlag()
    val predvHandler =
        View.OnClickListener {
          dialog.dismiss()
          submitOrderFlag(true)
        }
    rbPredv.setOnClickListener(predvHandler)
    val text3 = getString(R.string.no)
    val rbNalich = createRadio(text3)
    rbNalich.isChecked = !prefs.isOrderFlag()
    val nalichHandler =
        View.OnClickListener {
          dialog.dismiss()
          submitOrderFlag(false)
        }
    rbNalich.setOnClickListener(nalichHandler)
    rg.addView(rbPredv)
    rg.addView(rbNalich)
    dialog.show()
  }

  protected fun refreshMenu() {
    val menuItems = getMenuItems()
    menuAdapter.setItems(menuItems)
  }

  fun onClickBtnCancel(view: View) {
    finish()
  }

  override fun onDestroy() {
    val dlg = dialog
    if (dlg != null) {
      dlg.dismiss()
    }
    super.onDestroy()
  }

  class MenuAdapter : BaseAdapter() {
    private var items = listOf<MainMenuRec>()

    private fun bindButton(button: Button, rec: MainMenuRec) {
      button.text = rec.title
      val image = button.resources.getDrawable(rec.imageResId)
      button.setCompoundDrawablesWithIntrinsicBounds(null, image, null, null)
      // actionTimerTick, if present, runs once with the button at bind time. rec.enabled is
      // applied after it, so it overrides any enabled state the tick set.
      button.setOnClickListener { rec.action() }
      rec.actionTimerTick?.invoke(button)
      button.isEnabled = rec.enabled
    }

    // two menu items per row
    override fun getCount(): Int {
      // Rounds half the item count up: 5 items give floor(2.5 + 0.5) = 3 rows, and 4 items give
      // floor(2.0 + 0.5) = 2 rows.
      return Math.floor((items.size / 2.0 + 0.5).toDouble()).toInt()
    }

    override fun getItem(position: Int): MainMenuRec? {
      if (position >= items.size) {
        return null
      } else {
        return items[position]
      }
    }

    override fun getItemId(position: Int): Long {
      return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
      val binding = MenuItemBinding.inflate(LayoutInflater.from(parent.context))

      // Row p shows items 2p and 2p+1; for example, row 2 shows items 4 and 5.
      val i1 = position * 2
      val i2 = i1 + 1

      // The !! holds because getCount keeps 2p below the item count.
      val itemRec1 = getItem(i1)!!
      bindButton(binding.btnFirst, itemRec1)

      val itemRec2 = getItem(i2)
      if (itemRec2 != null) {
        bindButton(binding.btnSecond, itemRec2)
      } else {
        // With an odd count the last row has no second item, since getItem returns null past the
        // end. For example, row 2 of 5 items has no item 5, so the second button is hidden.
        binding.btnSecond.visibility = View.INVISIBLE
      }

      return binding.root
    }

    fun setItems(items: List<MainMenuRec>) {
      this.items = items
      notifyDataSetChanged()
    }
  }
}
