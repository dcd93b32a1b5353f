/*
 * Supplies the function that inflates the confirmation binding; frmConfirmation passes it to
 * BaseActivity.
 */
package rhen.taxiandroid.ngui

import android.view.LayoutInflater
import rhen.taxiandroid.ngui.databinding.ConfirmationBinding

internal object ConfirmationInflater : (LayoutInflater) -> ConfirmationBinding {
    override fun invoke(inflater: LayoutInflater): ConfirmationBinding = ConfirmationBinding.inflate(inflater)
}
