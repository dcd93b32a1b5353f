/*
 * Preference row that shows an extra drawable. The drawable is read once from XML attributes
 * during construction and is put into the row's ImageView each time the row is bound. Calling
 * setIcon replaces it and requests a rebind.
 */
package rhen.taxiandroid.ngui

import android.content.Context
import android.graphics.drawable.Drawable
import android.preference.Preference
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import app.res.StyleableResources

class IconPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet,
    defStyle: Int = 0
) : Preference(context, attrs, defStyle) {

    private var icon: Drawable? = null

    init {
        layoutResource = R.layout.icon_preference
        val a = context.obtainStyledAttributes(
            attrs,
            StyleableResources.styleableValues,
            defStyle, 0
        )
        icon = a.getDrawable(StyleableResources.styleableIndex)
        // The TypedArray goes back to the pool here, so it must not be read after this call.
        a.recycle()
    }

    override fun onBindView(view: View) {
        super.onBindView(view)

        val imageView = view.findViewById<View>(R.id.preferenceIcon) as ImageView
        // With no drawable, the ImageView keeps whatever image the layout gave it.
        if (icon != null) {
            imageView.setImageDrawable(icon)
        }
    }

    override fun setIcon(ic: Drawable?) {
        // Rebinds only on a real change, meaning an existing icon is cleared or a different one is
        // set. Passing the same drawable, or null when nothing is set, does nothing.
        if (ic == null && icon != null || ic != null && ic != icon) {
            icon = ic
            notifyChanged()
        }
    }
}
