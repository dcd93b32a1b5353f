/*
 * Supplies the function that inflates the address chooser binding; frmChooseAddress passes it to
 * BaseActivity.
 */
package rhen.taxiandroid.ngui

import android.view.LayoutInflater
import rhen.taxiandroid.ngui.databinding.ChooseAddressBinding

internal object ChooseAddressInflater : (LayoutInflater) -> ChooseAddressBinding {
    override fun invoke(inflater: LayoutInflater): ChooseAddressBinding = ChooseAddressBinding.inflate(inflater)
}
