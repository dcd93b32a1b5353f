/*
 * An optional checkbox labelled from the Check spec that never reports an error. getErrorMessage
 * is always empty, and clearError only resets the label to black. The checked state goes in and
 * out as ElementData under the spec id.
 */
package app.form

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import rhen.taxiandroid.ngui.databinding.CheckBinding
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.spec.Check

class CheckElement(context: Context, val descrView : Check, attr: AttributeSet? = null): LinearLayout(context, attr), FormElement {
    private val binding = CheckBinding.inflate(LayoutInflater.from(context), this, true)
    init {
        binding.cbCheck.text = descrView.text
    }
    override fun clearError(){
        binding.cbCheck.setTextColor(Color.BLACK)
    }
    override fun getErrorMessage(): String {
        return ""
    }
    override fun getData(): ElementData {
        return ElementData(descrView.id, binding.cbCheck.isChecked)
    }

    /**
     * A non-Boolean or null e.data unticks the box.
     */
    fun setData(e: ElementData){
        // data is param of ElementData
        binding.cbCheck.isChecked = (e.data as? Boolean) ?: false
    }

    /**
     * Once shown, the remark stays visible, because no method here hides it.
     */
    fun setRemark(remark: String){
        binding.tvRemark.apply {
            text = remark
            visibility = VISIBLE
        }
    }
}
