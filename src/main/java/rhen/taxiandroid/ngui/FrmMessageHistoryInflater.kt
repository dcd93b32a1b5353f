/*
 * Gives the message history screen's base activity a function object that turns a LayoutInflater
 * into that screen's generated view binding.
 */
package rhen.taxiandroid.ngui

import android.view.LayoutInflater
import rhen.taxiandroid.ngui.databinding.FrmmessagehistoryBinding

internal object FrmMessageHistoryInflater : (LayoutInflater) -> FrmmessagehistoryBinding {
    private fun inflateBinding(value: LayoutInflater): FrmmessagehistoryBinding {
        return FrmmessagehistoryBinding.inflate(value)
    }

    override fun invoke(value: LayoutInflater): FrmmessagehistoryBinding = inflateBinding(value)
}
