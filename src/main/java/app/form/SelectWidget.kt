/*
 * Stacks a title, a Spinner over the spec's items with an empty entry prepended, and a hidden
 * remark. Position 0 and no selection both mean nothing is chosen: they fail the required check
 * and send the empty string.
 */
package app.form

import android.content.Context
import android.graphics.Color
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.spec.Select

/**
 * A list to choose from. Its first, empty entry means nothing is chosen.
 */
class SelectWidget(context: Context, private val spec: Select) : LinearLayout(context), FormElement {
    private val tvTitle = TextView(context)
    private val spinner = Spinner(context)
    private val tvRemark = TextView(context)
    /**
     * The empty entry sits at position 0, so spec item i is at position i + 1.
     */
    private val items = listOf("") + spec.items

    init {
        orientation = VERTICAL
        tvTitle.text = spec.title
        spinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, items)
        tvRemark.setTextColor(Color.RED)
        tvRemark.visibility = GONE
        addView(tvTitle)
        addView(spinner)
        addView(tvRemark)
    }

    override fun clearError() {
        tvTitle.setTextColor(Color.BLACK)
    }

    override fun getErrorMessage(): String {
        // selectedItemPosition is -1 when nothing is selected, so <= 0 covers both that and the
        // empty entry.
        if (spec.required && spinner.selectedItemPosition <= 0) {
            tvTitle.setTextColor(Color.RED)
            return "${spec.title}, "
        }
        return ""
    }

    /**
     * maxOf turns -1 into 0, so having no selection sends the empty string.
     */
    override fun getData(): ElementData = ElementData(spec.id, items[maxOf(spinner.selectedItemPosition, 0)])

    fun setData(e: ElementData) {
        // indexOf gives -1 for an unknown value, which selects the empty entry; a value listed
        // twice selects its first position.
        spinner.setSelection(maxOf(items.indexOf(e.data), 0))
    }

    fun setRemark(remark: String) {
        tvRemark.text = remark
        tvRemark.visibility = VISIBLE
    }
}
