/*
 * An email input driven by the InputEmail spec. getErrorMessage trims the text, checks it against
 * required and the spec's valid rule, and turns the title red on failure; clearError sets the
 * title back to black. getData returns the untrimmed text under the spec id, and getEdEmail
 * exposes the field itself.
 */
package app.form

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import rhen.taxiandroid.ngui.databinding.EmailBinding
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.spec.InputEmail

class EmailElement(context: Context, val descrView: InputEmail, attr: AttributeSet? = null): LinearLayout(context, attr), FormElement {
    private val binding = EmailBinding.inflate(LayoutInflater.from(context), this, true)

    override fun clearError(){
        binding.tvEmailTitle.setTextColor(Color.BLACK)
    }
    override fun getErrorMessage(): String {
        val sb = StringBuilder()
        val value = binding.edEmail.text.toString().trim()
        // Empty text fails only when required, but non-empty text is always checked, so a filled
        // optional field must still be valid. At most one fragment, ending in a comma and space,
        // is appended.
        if(descrView.required && value == ""){
            sb.append("Email, ")
            binding.tvEmailTitle.setTextColor(Color.RED)
        }else if(value != "" && !descrView.valid(value)){
            sb.append("Email введен некорректно, ")
            binding.tvEmailTitle.setTextColor(Color.RED)
        }
        return sb.toString()
    }
    override fun getData(): ElementData {
        return ElementData(descrView.id, binding.edEmail.text.toString())
    }

    fun setData(e: ElementData){
        // data is param of ElementData
        binding.edEmail.setText((e.data as? CharSequence) ?: "")
    }

    fun setRemark(remark: String){
        binding.tvRemark.apply {
            text = remark
            visibility = VISIBLE
        }
    }
    fun getEdEmail(): EditText = binding.edEmail
}
