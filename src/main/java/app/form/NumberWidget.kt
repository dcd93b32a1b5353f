/*
 * A TextFieldWidget with a numeric keyboard; getData still returns the text exactly as entered.
 */
package app.form

import android.content.Context
import android.text.InputType
import android.widget.EditText
import rhen.taxiandroid.register.spec.InputNumber

class NumberWidget(context: Context, spec: InputNumber) :
    TextFieldWidget(context, spec.id, spec.title, spec.required, InputType.TYPE_CLASS_NUMBER) {
    fun getEdInput(): EditText = edText
}
