/*
 * Lets the user pick a rating from one to five. Each numbered button stores the value through the
 * session's order control, returns it to the caller as the "rate" extra with RESULT_OK, and closes
 * the screen.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import rhen.taxiandroid.ngui.databinding.FrmratingBinding

class frmRating : BaseActivity<FrmratingBinding>(FrmratingBinding::inflate) {
    private fun setRating(rating: Int) {
        session.getOrderControl().setRating(rating)
    }

    fun onClickBtn1(view: View) {
        setRating(1)

        val returnIntent = Intent()
        returnIntent.putExtra("rate", 1)
        setResult(RESULT_OK, returnIntent)

        finish()
    }

    fun onClickBtn2(view: View) {
        setRating(2)

        val returnIntent = Intent()
        returnIntent.putExtra("rate", 2)
        setResult(RESULT_OK, returnIntent)

        finish()
    }

    fun onClickBtn3(view: View) {
        setRating(3)

        val returnIntent = Intent()
        returnIntent.putExtra("rate", 3)
        setResult(RESULT_OK, returnIntent)

        finish()
    }

    fun onClickBtn4(view: View) {
        setRating(4)

        val returnIntent = Intent()
        returnIntent.putExtra("rate", 4)
        setResult(RESULT_OK, returnIntent)

        finish()
    }

    fun onClickBtn5(view: View) {
        setRating(5)

        val returnIntent = Intent()
        returnIntent.putExtra("rate", 5)
        setResult(RESULT_OK, returnIntent)

        finish()
    }

    /**
     * Back closes without storing a rating and reports RESULT_CANCELED with no extras.
     */
    fun onClickBtnBack(view: View) {
        val returnIntent = Intent()
        setResult(RESULT_CANCELED, returnIntent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features have to be requested before any content is set, so this comes ahead of
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        super.onCreate(savedInstanceState)
    }
}
