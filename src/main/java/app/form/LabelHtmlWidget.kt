/*
 * Parses the spec's HTML in legacy mode; LinkMovementMethod makes the links in it respond to taps.
 */
package app.form

import android.content.Context
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView
import rhen.taxiandroid.register.spec.LabelHtml

class LabelHtmlWidget(context: Context, spec: LabelHtml) : TextView(context) {
    init {
        text = Html.fromHtml(spec.html, Html.FROM_HTML_MODE_LEGACY)
        movementMethod = LinkMovementMethod.getInstance()
    }
}
