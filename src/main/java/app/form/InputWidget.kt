/*
 * A plain-text TextFieldWidget for an Input spec; getEdInput exposes its EditText to callers.
 */
package app.form

import android.content.Context
import android.text.InputType
import android.widget.EditText
import rhen.taxiandroid.register.spec.Input

class InputWidget(context: Context, spec: Input) :
    TextFieldWidget(context, spec.id, spec.title, spec.required, InputType.TYPE_CLASS_TEXT) {
    fun getEdInput(): EditText = edText
}
