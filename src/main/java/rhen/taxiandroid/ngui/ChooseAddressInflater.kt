package rhen.taxiandroid.ngui

import android.view.LayoutInflater
import databinding.ChooseAddressBinding

internal object ChooseAddressInflater : (LayoutInflater) -> ChooseAddressBinding {
    override fun invoke(inflater: LayoutInflater): ChooseAddressBinding = ChooseAddressBinding.inflate(inflater)
}
