package app.display

import android.util.DisplayMetrics

object DisplayUtils {
    /**
     * Multiplies before dividing, and integer division truncates: 3 dp at 240 dpi is 720 / 160 = 4
     * px, not 4.5.
     */
    fun dpToPx(dp: Int, displayMetrics: DisplayMetrics): Int {
        // # The exact device's screen density can be expressed
        // # as dpi (dots-per-inch) or
        // # as scale factor according to a baseline density of 160 dpi.
        // # These two ways are interconvertible:
        return displayMetrics.densityDpi * dp / DisplayMetrics.DENSITY_DEFAULT
    }
}
