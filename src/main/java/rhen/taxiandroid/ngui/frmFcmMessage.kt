/*
 * Shows a push message either as plain title and body or inside a WebView, chosen by the
 * "payloadtype" extra. A type of 2 loads the payload as a URL, and 1 loads it as base64-encoded
 * HTML. Any other non-empty type leaves the WebView blank. The tracker records the message as
 * shown in every case, even without extras.
 */
package rhen.taxiandroid.ngui

import android.os.Bundle
import android.view.View
import rhen.taxiandroid.ngui.databinding.FcmMessageBinding

class frmFcmMessage: BaseActivity<FcmMessageBinding>(FcmMessageInflater) {

  fun onClickBtnCansel(view: View) {
    finish()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // JavaScript is enabled before any payload is loaded, so loaded pages can run scripts.
    binding.webView.getSettings().setJavaScriptEnabled(true)

    val intentExtras = intent.extras
    if(intentExtras != null) {
        val title = intentExtras.getString("title")
        val body = intentExtras.getString("body")
        val payload = intentExtras.getString("payload")
        val payloadType = intentExtras.getString("payloadtype")
        // Plain text is used when the payload or type is missing, or when the type is empty or
        // "0".
        if(   payload == null || payloadType == null || payloadType == "" || payloadType == "0"  ) {
            binding.messageLayout.visibility = View.VISIBLE
            binding.webView.visibility = View.GONE
            binding.titleText.text = title
            binding.bodyText.text = body
        }
        else {
            binding.messageLayout.visibility = View.GONE
            val webView = binding.webView
            webView.visibility = View.VISIBLE
            if (payloadType.toInt() == 2) {
                webView.loadUrl(payload)
            }
            if (payloadType.toInt() == 1) {
                // The "base64" encoding means the payload must already be base64 text, not raw
                // HTML.
                webView.loadData(payload, "text/html; charset=utf-8", "base64")
            }
        }
    }
      // Runs even when the intent has no extras and nothing was shown.
      TaxiApplication.getApp().tracker.messageShown()
  }

}
