/*
 * A TextFieldWidget with the phone keyboard; getEdInput exposes its EditText to callers.
 */
package app.form

import android.content.Context
import android.text.InputType
import android.widget.EditText
import rhen.taxiandroid.register.spec.InputPhoneNumber

class PhoneWidget(context: Context, spec: InputPhoneNumber) :
    TextFieldWidget(context, spec.id, spec.title, spec.required, InputType.TYPE_CLASS_PHONE) {
    fun getEdInput(): EditText = edText
}
