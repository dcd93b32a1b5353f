/*
 * Shows a message with a confirm button and reports the choice to the caller as RESULT_OK or
 * RESULT_CANCELED. onCreate reads the button name, text, icon, button visibility and fine info
 * from the extras and picks the alarm layout only when the button name is "ТРЕВОГА". Because
 * hasLayout returns false, the layout is set here after super.onCreate, and every view lookup
 * below depends on that choice. When the fines note is present its background shows whether fines
 * are enabled in the prefs.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import rhen.taxiandroid.ngui.databinding.ConfirmationBinding

class frmConfirmation : BaseActivity<ConfirmationBinding>(ConfirmationInflater) {

    override fun hasLayout(): Boolean = false

    fun onClickBtnCansel(view: View) {
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

    fun onClickBtnConfirm(view: View?) {
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        super.onCreate(savedInstanceState)
        // Both the extras and the "text" extra are required; a missing one throws at the non-null
        // assertion.
        val intentExtras = intent.extras!!
        val buttonname = intentExtras.getString("namebutton")
        val text = intentExtras.getString("text")!!
        val iconid = intentExtras.getInt("iconid")
        val visiblebtn = intentExtras.getBoolean("visiblebtn")
        val fineinfo = intentExtras.getString("fineinfo")

        if (buttonname == "ТРЕВОГА") {
            setContentView(R.layout.confirmation_alarm)
        } else {
            setContentView(R.layout.confirmation)
            // Top alignment applies only to the ordinary layout and defaults to off.
            val top_gravity = intentExtras.getBoolean("gravity_top", false)
            if (top_gravity) {
                findViewById<TextView>(R.id.messageText).gravity = Gravity.TOP
            }
        }
        // A visible button with empty text confirms at once; onCreate still goes on filling the
        // views of the finishing activity.
        if (visiblebtn && text.isEmpty()) {
            onClickBtnConfirm(null)
        }

        findViewById<TextView>(R.id.messageText).text = text

        val btn = findViewById<Button>(R.id.confirmButton)

        btn.text = buttonname
        // The icon is drawn above the button text, taken from the resource id in "iconid".
        btn.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(iconid), null, null)
        if (!visiblebtn)
            // INVISIBLE keeps the button's space in the layout, unlike GONE.
            btn.visibility = View.INVISIBLE


        val fineInfoTextView = findViewById<TextView>(R.id.fineInfoText)
        // findViewById returns null when the chosen layout has no fine info view, so the block is
        // skipped.
        if (fineInfoTextView != null) {
            if (fineinfo != null && fineinfo != "") {
                fineInfoTextView.visibility = View.VISIBLE
                fineInfoTextView.text = fineinfo
                val colorResId: Int
                colorResId = fineInfoTextView.resources.getColor(R.color.fineTextAccent)
                // Uses the accent color when fines are enabled in the prefs, otherwise the
                // disabled accent.
                val color =
                    if (TaxiApplication.getApp().prefs.isFineEnabled()) colorResId else fineInfoTextView.resources.getColor(R.color.fineTextAccentDisabled)

                fineInfoTextView.setBackgroundColor(color)
            } else {
                fineInfoTextView.visibility = View.GONE
            }
        }

    }

    companion object

}
