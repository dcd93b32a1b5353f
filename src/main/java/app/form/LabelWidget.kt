/*
 * Shows the spec's text as a plain, non-editable label.
 */
package app.form

import android.content.Context
import android.widget.TextView
import rhen.taxiandroid.register.spec.Label

class LabelWidget(context: Context, spec: Label) : TextView(context) {
    init {
        text = spec.text
    }
}
