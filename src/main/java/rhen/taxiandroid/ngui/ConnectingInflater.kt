/*
 * Supplies the function that inflates the connecting screen binding; frmConnecting passes it to
 * BaseActivity.
 */
package rhen.taxiandroid.ngui

import android.view.LayoutInflater
import rhen.taxiandroid.ngui.databinding.ConnectingBinding

internal object ConnectingInflater : (LayoutInflater) -> ConnectingBinding {
    override fun invoke(inflater: LayoutInflater): ConnectingBinding = ConnectingBinding.inflate(inflater)
}
