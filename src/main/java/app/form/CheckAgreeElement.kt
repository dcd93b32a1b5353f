/*
 * A checkbox labelled from the CheckAgree spec that must be ticked to pass validation.
 * getErrorMessage reports the error and marks it in red, and clearError sets the label back to
 * black. getData and setData carry the checked state as ElementData under the spec id.
 */
package app.form

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import rhen.taxiandroid.ngui.databinding.CheckBinding
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.spec.CheckAgree

class CheckAgreeElement(context: Context, val descrView : CheckAgree, attr: AttributeSet? = null): LinearLayout(context, attr), FormElement {
    private val binding = CheckBinding.inflate(LayoutInflater.from(context), this, true)
    init {
        binding.cbCheck.text = descrView.text
    }
    override fun clearError(){
        binding.cbCheck.setTextColor(Color.BLACK)
    }
    override fun getErrorMessage(): String {
        // An unticked box turns its label red and returns a fragment quoting the label, ending in
        // a comma and space. A ticked box returns an empty string.
        if(!binding.cbCheck.isChecked){
            binding.cbCheck.setTextColor(Color.RED)
            return "отметить \"${descrView.text}\", "
        }
        return ""
    }
    override fun getData(): ElementData {
        return ElementData(descrView.id, binding.cbCheck.isChecked)
    }

    /**
     * Anything other than a Boolean in e.data, null included, leaves the box unticked.
     */
    fun setData(e: ElementData){
        // data is param of ElementData
        binding.cbCheck.isChecked = (e.data as? Boolean) ?: false
    }

    fun setRemark(remark: String){
        binding.tvRemark.apply {
            text = remark
            visibility = VISIBLE
        }
    }
}
