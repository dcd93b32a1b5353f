/*
 * Every helper goes through setVisible, which maps true to VISIBLE and false to GONE; isVisible is
 * false for both GONE and INVISIBLE. showIf and applyVisibleIf always return the view they were
 * given, for chaining.
 */
package app.model

import android.view.View

/**
 * Shows and hides views: hidden views are GONE, so they give up their space.
 */
object ViewUtils {
    fun isVisible(view: View): Boolean = view.visibility == View.VISIBLE

    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setVisibleIf(view: View, visible: Boolean) = setVisible(view, visible)

    fun show(view: View) = setVisible(view, true)

    fun hide(view: View) = setVisible(view, false)

    fun <T : View> showIf(view: T, visible: Boolean): T {
        setVisible(view, visible)
        return view
    }

    fun <T : View> applyVisibleIf(view: T, visible: Boolean): T? = showIf(view, visible)
}
