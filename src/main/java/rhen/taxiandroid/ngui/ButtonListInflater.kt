/*
 * Supplies the function that inflates the message list binding; frmButtonList passes it to
 * BaseActivity.
 */
package rhen.taxiandroid.ngui

import android.view.LayoutInflater
import rhen.taxiandroid.ngui.databinding.MessageListBinding

internal object ButtonListInflater : (LayoutInflater) -> MessageListBinding {
    override fun invoke(inflater: LayoutInflater): MessageListBinding = MessageListBinding.inflate(inflater)
}
