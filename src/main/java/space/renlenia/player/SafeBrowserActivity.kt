package space.renlenia.player

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import java.util.Locale

/**
 * متصفح معزول: WebView لعرض رابط واحد. روابط تيليجرام ومخططات intent تُفتح خارجياً،
 * وأي مخطط آخر غير http/https يُحجب.
 */
class SafeBrowserActivity : ComponentActivity() {

  companion object {
    const val EXTRA_URL = "url"
    /**
     * NEW_TASK allows starting this from a non-activity context.
     */
    fun intent(ctx: Context, url: String): Intent =
      Intent(ctx, SafeBrowserActivity::class.java).putExtra(EXTRA_URL, url)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
  }

  /** يفتح الروابط الخاصة في تطبيقاتها؛ يُرجع true إن تم التعامل معها (لا تحميل في الـWebView). */
  private fun handleUri(uri: Uri?): Boolean {
    if (uri == null) return false
    // A missing scheme becomes empty and returns false, so scheme-less URIs load in the WebView
    // rather than being blocked.
    when (val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: "") {
      "tg", "telegram", "intent" -> {
        // A failed launch, such as having no installed handler, is ignored; true is still returned
        // so the WebView never loads these schemes.
        try { startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
        return true
      }
      // http/https تُحمّل في الـWebView؛ أي مخطط آخر يُحجب
      else -> return scheme != "http" && scheme != "https" && scheme.isNotEmpty()
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val url = intent?.getStringExtra(EXTRA_URL)?.trim().orEmpty()
    if (url.isBlank()) { finish(); return }

    val webView = WebView(this).apply {
      setBackgroundColor(0xFF000000.toInt())
      settings.javaScriptEnabled = true
      settings.domStorageEnabled = true
      webViewClient = object : WebViewClient() {
        // Android 7+: الروابط الخاصة تُفتح في تطبيقاتها ولا تُحمّل هنا.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
          this@SafeBrowserActivity.handleUri(request.url)
        // Older Android versions call this String overload; a null URL lets the WebView proceed
        // with the load.
        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean =
          if (url == null) false else this@SafeBrowserActivity.handleUri(Uri.parse(url))
      }
      loadUrl(url)
    }
    val root = FrameLayout(this).apply {
      setBackgroundColor(0xFF000000.toInt())
      addView(webView, FrameLayout.LayoutParams(-1, -1))
    }
    setContentView(root)
    onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
      // Back steps through WebView history first and closes the activity only when there is none.
      override fun handleOnBackPressed() { if (webView.canGoBack()) webView.goBack() else finish() }
    })
  }
}
