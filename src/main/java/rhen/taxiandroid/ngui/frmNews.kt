/*
 * Shows a server web page in a WebView, choosing the address from the "showtype" extra, and keeps
 * its own list of visited URLs beside the WebView's back stack. onCreate picks webPath, installs
 * NewsWebViewClient and the cache and script settings, then calls setupWebView. setupWebView
 * attaches the chrome client, clears cookies, loads the first page and seeds the history list with
 * it. Every link the page follows is added to that list through the UrlCallback interface, and the
 * back key and back button remove entries from it. Digest authentication is answered with the
 * stored callsign and password only for one realm on the expected host.
 */
package rhen.taxiandroid.ngui

import logging.LoggerFactory
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.app.ProgressDialog
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CheckBox
import android.widget.Toast
import rhen.taxiandroid.ngui.databinding.FrmnewsBinding
import app.res.UrlCallback

class frmNews : BaseActivity<FrmnewsBinding>(FrmnewsBinding::inflate), UrlCallback {

  companion object

  private lateinit var webPath:String

  private var pageLoadDialog: ProgressDialog? = null
  /**
   * The first entry is always webPath, added in setupWebView. goBackInHistory indexes size - 1
   * after a removal, so callers make sure it holds more than one entry.
   */
  private val history = ArrayList<String>()
  /**
   * Stays 0, the news page, when the intent has no extras.
   */
  private var showType = 0
  private val logger = LoggerFactory.getLogger(frmNews::class.java)

  private fun setupWebView():Boolean {
    binding.webView.webChromeClient = object : WebChromeClient() {
        // Pages opened in a new window are handed to an external browser
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
          // The extra of the hit-test result is the address under the touch that opened the
          // window. Returning false tells the WebView that no new window was created, so the
          // current page stays.
          val result = view.hitTestResult
          val data = result.extra
          try {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(data))
            startActivity(browserIntent)
          } catch (ex: Exception) {
            logger.error("Error opening url " + data, ex)
            Toast.makeText(this@frmNews,
                           "Не удалось открыть " + data?.take(140) + "...",
                           Toast.LENGTH_SHORT
                          ).show()
          }
          return false
        }
      override fun onProgressChanged(view: WebView, newProgress: Int) {
        if (isFinishing) return
        // At 100 the dialog is dismissed and set to null, so the next page load creates a new one.
        if (binding.webView.progress == 100) {
          pageLoadDialog?.dismiss()
          pageLoadDialog = null
        } else {
          if (pageLoadDialog == null) pageLoadDialog = ProgressDialog(this@frmNews, ProgressDialog.THEME_HOLO_LIGHT)
          // The message is set only when the dialog is first shown. A load that starts at 10%
          // keeps showing "10%" until it finishes.
          if (pageLoadDialog != null && pageLoadDialog?.isShowing() != true) {
            pageLoadDialog?.let { dialog ->
              dialog.setMessage("Загрузка страницы..." + newProgress + "%")
              dialog.setIndeterminate(true)
              dialog.setCancelable(true)
              dialog.show()
            }
          }
        }
      }
      }
    // Cookies are cleared before the first load, so no cookies from an earlier session are sent
    // with the page request.
    clearCookies(this)
    binding.webView.loadUrl(webPath)
    history.add(webPath)
    return true
  }

  private fun onCheckBoxClicked(view: View) {
    val cb = view as CheckBox
    if (cb.isChecked())
      // Adds or removes the current news id in prefs. The checkbox panel is visible only when
      // showType is 2.
      prefs.addNewsId(prefs.getNewsId())
    else
      prefs.removeNewsId(prefs.getNewsId())
  }

  fun onClickBtnCansel(view: View) {
    finish()
  }

  override fun addToHistory(url: String) {
    history.add(url)
  }

  private fun goBackInHistory() {
    // Drops the current page and reloads the one before it. For [A, B, C] the list becomes [A, B]
    // and B loads. Precondition: the list holds at least two entries.
    history.removeAt(history.size - 1)
    binding.webView.loadUrl(history[history.size - 1])
  }

  fun onClickBtnGoBack(view: View) {
    // The WebView's own back stack is tried first. The last list entry is removed so the list
    // stays in step with it.
    if (binding.webView.canGoBack())
    {
      binding.webView.goBack()
      history.removeAt(history.size - 1)
    }
    else if (history.size > 1) goBackInHistory()
  }

  fun onClickBtnRefresh(view: View) {
    binding.webView.reload()
  }

  fun clearCookies(context: Context?) {
    // API 22 and later clear cookies through CookieManager alone. Older versions need a
    // CookieSyncManager built from the context, and nothing is cleared there when the context is
    // null.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      CookieManager.getInstance().removeAllCookies(null)
      CookieManager.getInstance().flush()
    } else if (context != null) {
      val cookieSyncMngr = CookieSyncManager.createInstance(context)
      cookieSyncMngr.startSync()
      val cookieManager = CookieManager.getInstance()
      cookieManager.removeAllCookie()
      cookieManager.removeSessionCookie()
      cookieSyncMngr.stopSync()
      cookieSyncMngr.sync()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    super.onCreate(savedInstanceState)
    val extras = getIntent().extras
    var newsPath = ""
    if (extras != null) {
      showType = extras.getInt("showtype", 0)
      newsPath = extras.getString("webpath") ?: ""
    }
    binding.checkBox.setOnClickListener({ view ->
                                   onCheckBoxClicked(view)
                                 })
    binding.checkBoxPanel.setVisibility(View.GONE)
    when (showType) {
      0    -> webPath = prefs.getBaseUrl() + "/autocabinet/news"
      1    -> webPath = prefs.getBaseUrl() + "/autocabinet/newtp"
      2    -> {
        webPath = prefs.getBaseUrl() + "/autocabinet/fullnews?idx=" + prefs.getNewsId()
        binding.checkBoxPanel.setVisibility(View.VISIBLE)
      }
      3    -> webPath = prefs.getBaseUrl() + "/autocabinet/payment_welcome"
      4    -> webPath = prefs.getBaseUrl() + "/autocabinet/dynkoefdetails"
      5    -> webPath = prefs.getBaseUrl() + "/autocabinet/features"
      6    -> webPath = prefs.getBaseUrl() + "/autocabinet/register_phone?returnurl=statistic"
      // Type 7 loads the caller's "webpath" extra as given. It is empty when the extra is missing.
      7    -> webPath = newsPath
      8    -> webPath = prefs.getBaseUrl() + "/autocabinet/npd_overview"
      else -> webPath = prefs.getBaseUrl() + "/autocabinet/news"
    }
    val client = NewsWebViewClient(this)
    binding.webView.setWebViewClient(client)
    val webSettings: WebSettings = binding.webView.getSettings()
    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE)
    binding.webView.clearCache(true)
    webSettings.setJavaScriptEnabled(true)
    // Needed so that links opening a new window reach onCreateWindow above.
    webSettings.setSupportMultipleWindows(true)
    setupWebView()
  }

  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
    // The back key walks the history list rather than the WebView stack. With one entry left, the
    // default handling runs and usually closes the screen.
    if (keyCode == KeyEvent.KEYCODE_BACK && history.size > 1) {
      goBackInHistory()
      return true
    }
    return super.onKeyDown(keyCode, event)
  }

  private inner class NewsWebViewClient(private val owner: UrlCallback) : WebViewClient() {

    override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
      // Splits off any port, so "host:8080" becomes ["host", "8080"]. Only the first part is
      // compared.
      val dom = host.split(":".toRegex(), 0).dropLastWhile { it.isEmpty() }.toTypedArray()
      if ("Contacts Realm via Digest Authentication" == realm) {
        val webHost = Uri.parse(webPath).host
        if (webHost != null && dom.isNotEmpty() && webHost.equals(dom[0], ignoreCase = true)) {
          // Credentials go out only for this realm and when the host matches webPath's host,
          // ignoring case. Every other request is cancelled.
          handler.proceed(prefs.getCallsign().toString(), prefs.getPassword())
          return
        }
      }
      handler.cancel()
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
      // Every followed link is recorded before loading, so the history list can replay it later.
      owner.addToHistory(url)
      view.loadUrl(url)
      return false
    }
  }

}
