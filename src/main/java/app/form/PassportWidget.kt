/*
 * A plain-text TextFieldWidget for an InputPassport spec, with no extra accessor.
 */
package app.form

import android.content.Context
import android.text.InputType
import rhen.taxiandroid.register.spec.InputPassport

class PassportWidget(context: Context, spec: InputPassport) :
    TextFieldWidget(context, spec.id, spec.title, spec.required, InputType.TYPE_CLASS_TEXT)
