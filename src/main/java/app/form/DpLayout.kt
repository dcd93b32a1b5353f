package app.form

import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import android.widget.LinearLayout

interface DpLayout {
  /**
   * Integer math truncates once at the end: 5 dp at 420 dpi is 2100 / 160 = 13 px.
   */
  fun dpToPx(context: Context, dp: Int): Int {
    // # The exact device's screen density can be expressed
    // # as dpi (dots-per-inch) or
    // # as scale factor according to a baseline density of 160 dpi.
    // # These two ways are interconvertible:
    return context.resources.displayMetrics.densityDpi * dp / DisplayMetrics.DENSITY_DEFAULT
  }

  /**
   * Acts only when the view already has LinearLayout params. It replaces them with MATCH_PARENT
   * width and WRAP_CONTENT height, which drops any earlier size or weight.
   */
  fun View.setMargins(context: Context, left: Int, top: Int, right: Int, bottom: Int) {
    if (layoutParams is LinearLayout.LayoutParams) {
      val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
      params.leftMargin = dpToPx(context, left)
      params.topMargin = dpToPx(context, top)
      params.rightMargin = dpToPx(context, right)
      params.bottomMargin = dpToPx(context, bottom)
      layoutParams = params
    }
  }
}
