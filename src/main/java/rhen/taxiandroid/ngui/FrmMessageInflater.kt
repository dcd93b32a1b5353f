/*
 * Gives the message screen's base activity a function object that inflates its view binding.
 */
package rhen.taxiandroid.ngui

import android.view.LayoutInflater
import rhen.taxiandroid.ngui.databinding.FrmmessageBinding

internal object FrmMessageInflater : (LayoutInflater) -> FrmmessageBinding {
    override fun invoke(value: LayoutInflater): FrmmessageBinding = FrmmessageBinding.inflate(value)
}
