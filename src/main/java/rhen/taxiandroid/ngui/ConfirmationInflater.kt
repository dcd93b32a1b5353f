package rhen.taxiandroid.ngui

import android.view.LayoutInflater
import databinding.ConfirmationBinding

internal object ConfirmationInflater : (LayoutInflater) -> ConfirmationBinding {
    override fun invoke(inflater: LayoutInflater): ConfirmationBinding = ConfirmationBinding.inflate(inflater)
}
