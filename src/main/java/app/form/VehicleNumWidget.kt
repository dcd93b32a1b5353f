/*
 * A TextFieldWidget whose keyboard types capitals; getEdAutoNum exposes its EditText. The flag
 * only shapes the keyboard, so pasted text keeps its case.
 */
package app.form

import android.content.Context
import android.text.InputType
import android.widget.EditText
import rhen.taxiandroid.register.spec.InputVehicleNum

class VehicleNumWidget(context: Context, spec: InputVehicleNum) :
    TextFieldWidget(context, spec.id, spec.title, spec.required,
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) {
    fun getEdAutoNum(): EditText = edText
}
