/*
 * Supplies the function that inflates the push message binding; frmFcmMessage passes it to
 * BaseActivity.
 */
package rhen.taxiandroid.ngui

import android.view.LayoutInflater
import rhen.taxiandroid.ngui.databinding.FcmMessageBinding

internal object FcmMessageInflater : (LayoutInflater) -> FcmMessageBinding {
    override fun invoke(inflater: LayoutInflater): FcmMessageBinding = FcmMessageBinding.inflate(inflater)
}
