package com.quatara.display

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * Full-screen player: shows the Quatara player page in a WebView, with the kiosk service and the
 * media cache running behind it. Opens the Wi-Fi setup until setup is complete.
 */
class PlayerActivity : AppCompatActivity() {

    companion object {
        private const val PLAYER_URL = "https://quatara.com/player/"
        private const val RETRY_DELAY_MS = 5000L
        private const val INFO_DURATION_MS = 10_000L

        /** Hides the info overlay again. */
        @JvmStatic
        fun hideInfoOverlay(activity: PlayerActivity) = with(activity) {
            infoOverlay.visibility = View.GONE
        }

        /** Retries the page after a failed main-page load. */
        @JvmStatic
        fun retryLoad(activity: PlayerActivity) = with(activity) {
            webView.reload()
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private val hideInfoRunnable = PlayerRunnable(this, 0)
    private val retryRunnable = PlayerRunnable(this, 1)
    private lateinit var webView: WebView
    private lateinit var infoOverlay: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveHelper.enterImmersiveMode(window)

        // Not set on first run, and cleared by Admin's reset: the Wi-Fi setup comes first.
        val prefs = getSharedPreferences(AdminActivity.PREFS_NAME, MODE_PRIVATE)
        if (!prefs.getBoolean("setup_complete", false)) {
            startActivity(Intent(this, WifiSetupActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_player)
        webView = findViewById(R.id.webView)
        infoOverlay = findViewById(R.id.infoOverlay)

        ImmersiveHelper.requestHighestDisplayMode(window)
        ContextCompat.startForegroundService(this, Intent(this, KioskService::class.java))
        MediaCache.init(this)

        setupWebView()
        webView.loadUrl(PLAYER_URL)
    }

    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            // The https page plays cached media from LocalMediaServer's http://127.0.0.1 URLs.
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) {
                    handler.removeCallbacks(retryRunnable)
                    handler.postDelayed(retryRunnable, RETRY_DELAY_MS)
                }
            }
        }
        // The page's JavaScript plays a media URL from the cache when resolveLocal gives a local
        // URL, and evicts a cached copy that failed to play.
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun resolveLocal(url: String): String = MediaCache.resolveLocal(url)

            @JavascriptInterface
            fun evict(url: String) = MediaCache.evict(url)
        }, "QuataraMedia")
    }

    override fun onResume() {
        super.onResume()
        ImmersiveHelper.enterImmersiveMode(window)
        // The flags are set by AdminActivity just before it finishes back to this screen.
        val prefs = getSharedPreferences(AdminActivity.PREFS_NAME, MODE_PRIVATE)
        if (prefs.getBoolean(AdminActivity.PREF_RELOAD_REQUESTED, false)) {
            prefs.edit().remove(AdminActivity.PREF_RELOAD_REQUESTED).apply()
            webView.reload()
        }
        if (prefs.getBoolean(AdminActivity.PREF_SHOW_INFO_REQUESTED, false)) {
            prefs.edit().remove(AdminActivity.PREF_SHOW_INFO_REQUESTED).apply()
            val (width, height) = ImmersiveHelper.getCurrentModeSize(window)
            infoOverlay.text = "App Version: ${BuildConfig.VERSION_NAME}\n" +
                "Resolution: ${width}x$height\n" +
                "Media Cache: ${MediaCache.statusLine()}"
            infoOverlay.visibility = View.VISIBLE
            handler.removeCallbacks(hideInfoRunnable)
            handler.postDelayed(hideInfoRunnable, INFO_DURATION_MS)
        }
    }

    /**
     * Back opens the admin panel; the player itself never exits on Back.
     */
    override fun onBackPressed() {
        startActivity(Intent(this, AdminActivity::class.java))
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            try {
                ImmersiveHelper.enterImmersiveMode(window)
            } catch (_: Exception) {
            }
        }
    }

    override fun onDestroy() {
        // Drops the pending overlay hide and load retry.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
