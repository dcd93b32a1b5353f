/*
 * The screen is one centred TextView built in code. It shows the label from the manifest and the
 * version taken from TaxiApplication's prefs.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView

/**
 * About screen: the app's name and version. It opens from frmWelcome before any session exists,
 * so it is a plain Activity rather than a BaseActivity.
 */
class frmAbout : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            gravity = Gravity.CENTER
            textSize = 20f
            // The cast fails unless the application object is a TaxiApplication.
            text = applicationInfo.loadLabel(packageManager).toString() + "\nВерсия " +
                (application as TaxiApplication).prefs.getAppVersion()
        })
    }
}
