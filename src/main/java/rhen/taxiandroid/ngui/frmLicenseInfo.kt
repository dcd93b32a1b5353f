/*
 * The screen is built in code: a scroll view holding the agreement text, with an accept button and
 * a decline button under it. The accept button writes the flag to prefs before it sets the result
 * and closes.
 */
package rhen.taxiandroid.ngui

import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import app.res.StringResources

/**
 * Licence agreement: shows the licenseAgreement text. Only "Принимаю" stores the acceptance and
 * returns RESULT_OK, which lets frmWelcome start the session; leaving any other way returns
 * RESULT_CANCELED and the agreement is asked again on the next login.
 */
class frmLicenseInfo : BaseActivity<ViewBinding>({ error("built in code") }) {

    // The inflater passed to BaseActivity throws if it is ever called, so this screen declares
    // that it has no layout and builds its views itself.
    override fun hasLayout(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cancel result is set first, so back, decline or any other exit reports
        // RESULT_CANCELED unless accept overwrites it.
        setResult(RESULT_CANCELED)
        val licenseText = TextView(this).apply {
            text = getString(StringResources.licenseAgreement)
            setPadding(24, 24, 24, 24)
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // A height of 0 with weight 1 lets the scroll view take all the space the two buttons
            // leave free.
            addView(ScrollView(context).apply { addView(licenseText) }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            addView(Button(context).apply {
                text = "Принимаю"
                setOnClickListener {
                    prefs.setLicenseAccepted(true)
                    setResult(RESULT_OK)
                    finish()
                }
            })
            addView(Button(context).apply {
                text = "Не принимаю"
                setOnClickListener { finish() }
            })
        })
    }
}
