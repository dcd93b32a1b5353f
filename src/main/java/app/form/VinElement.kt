/*
 * A vehicle VIN input driven by the InputVehicleVin spec. Validation trims and uppercases the text
 * before checking required and valid, and it uses the field's hint as the name in error fragments.
 * Errors are shown by recolouring the field itself, so clearError resets both the hint colour and
 * the text colour.
 */
package app.form

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import rhen.taxiandroid.ngui.databinding.VinBinding
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.spec.InputVehicleVin

class VinElement(context: Context, val descrView: InputVehicleVin, attr: AttributeSet? = null): LinearLayout(context, attr), FormElement {
    private val binding = VinBinding.inflate(LayoutInflater.from(context), this, true)

    override fun clearError(){
        binding.edVin.setHintTextColor(Color.GRAY)
        binding.edVin.setTextColor(Color.BLACK)
    }
    override fun getErrorMessage(): String {
        val sb = StringBuilder()
        // The uppercasing affects only this check, since getData returns the raw text. For
        // example, " abc " is validated as "ABC" but stored with its spaces and in lower case.
        val value = binding.edVin.text.toString().trim().uppercase()
        if(descrView.required && value == ""){
            sb.append("${binding.edVin.hint}, ")
            binding.edVin.setHintTextColor(Color.RED)
        }else if(value != "" && !descrView.valid(value)){
            binding.edVin.setTextColor(Color.RED)
            sb.append("${binding.edVin.hint} введен некорректно, ")
        }
        return sb.toString()
    }
    override fun getData(): ElementData {
        return ElementData(descrView.id, binding.edVin.text.toString())
    }

    fun setData(e: ElementData){
        // data is param of ElementData
        binding.edVin.setText((e.data as? CharSequence) ?: "")
    }

    fun setRemark(remark: String){
        binding.tvRemark.apply {
            text = remark
            visibility = VISIBLE
        }
    }
    fun getEdVin(): EditText = binding.edVin
}
