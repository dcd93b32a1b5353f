/*
 * Stacks a title, an EditText with the given input type and the title as hint, and a remark that
 * stays hidden until setRemark. Subclasses only choose the input type and expose edText, so
 * validation, data exchange and error colouring all live here.
 */
package app.form

import android.content.Context
import android.graphics.Color
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import rhen.taxiandroid.register.result.ElementData

/**
 * A titled text field of the registration form; the base of the input widgets. A required empty
 * field reddens the title.
 */
open class TextFieldWidget(context: Context, private val id: String, private val title: String,
                           private val required: Boolean, inputType: Int) : LinearLayout(context), FormElement {
    private val tvTitle = TextView(context)
    protected val edText = EditText(context)
    private val tvRemark = TextView(context)

    init {
        orientation = VERTICAL
        tvTitle.text = title
        edText.inputType = inputType
        edText.hint = title
        tvRemark.setTextColor(Color.RED)
        tvRemark.visibility = GONE
        addView(tvTitle)
        addView(edText)
        addView(tvRemark)
    }

    override fun clearError() {
        tvTitle.setTextColor(Color.BLACK)
    }

    override fun getErrorMessage(): String {
        // Whitespace-only text counts as empty, though getData returns the text untrimmed.
        if (required && edText.text.toString().trim() == "") {
            tvTitle.setTextColor(Color.RED)
            // The trailing ", " lets messages from several fields be joined by plain
            // concatenation.
            return "$title, "
        }
        return ""
    }

    override fun getData(): ElementData = ElementData(id, edText.text.toString())

    fun setData(e: ElementData) {
        // Data that is not a CharSequence, null included, empties the field.
        edText.setText((e.data as? CharSequence) ?: "")
    }

    fun setRemark(remark: String) {
        tvRemark.text = remark
        tvRemark.visibility = VISIBLE
    }
}
