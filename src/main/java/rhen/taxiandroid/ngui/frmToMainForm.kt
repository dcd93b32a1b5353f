/*
 * Forwards straight to frmTemp with FLAG_ACTIVITY_CLEAR_TOP and finishes itself. Because no extras
 * are passed, frmTemp takes its state from the session's pending states.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Bundle
import logging.LoggerFactory
import rhen.taxiandroid.ngui.databinding.FrmtomainformBinding

class frmToMainForm : BaseActivity<FrmtomainformBinding>(FrmtomainformBinding::inflate) {
    private val logger = LoggerFactory.getLogger(frmToMainForm::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        logger.debug("onCreate")

        startActivity(Intent(this, frmTemp::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }
}
