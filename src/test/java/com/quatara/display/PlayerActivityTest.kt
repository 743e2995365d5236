/*
 * Runs PlayerActivity under Robolectric alongside AdminActivity to check the flow between them. It
 * covers the setup gate that sends a first run to Wi-Fi setup, the page load and the started
 * services, and Back opening the admin panel. It also covers the reload and show-info requests
 * that the admin screen leaves in preferences for the player's next resume, the retry after a
 * failed main-frame load, and the JavaScript media bridge. WebView calls are checked through
 * Robolectric's shadow, which records the last URL, the reload count, the client and the
 * interfaces.
 */
package com.quatara.display

import android.net.Uri
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {

    private fun startPlayer(): ActivityController<PlayerActivity> {
        // Without this flag, onCreate would start Wi-Fi setup and finish before any view exists.
        prefs().edit().putBoolean("setup_complete", true).commit()
        return Robolectric.buildActivity(PlayerActivity::class.java).setup()
    }

    private fun webView(player: PlayerActivity) = player.findViewById<WebView>(R.id.webView)

    private fun adminClick(id: Int): AdminActivity {
        val admin = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        admin.findViewById<Button>(id).performClick()
        return admin
    }

    @Test
    fun setupCompleteLoadsPlayerAndStartsServices() {
        val player = startPlayer().get()
        assertEquals("https://quatara.com/player/", shadowOf(webView(player)).lastLoadedUrl)
        assertTrue(webView(player).settings.javaScriptEnabled)
        assertEquals(KioskService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(MediaCache.statusLine().contains("srv :"))
    }

    @Test
    fun withoutSetupOpensWifiSetup() {
        // Only create runs, since onCreate finishes the activity before it sets up any view.
        val player = Robolectric.buildActivity(PlayerActivity::class.java).create().get()
        assertEquals(WifiSetupActivity::class.java.name, nextStarted()!!.className())
        assertTrue(player.isFinishing)
    }

    @Test
    fun backOpensAdminAndBackToPlayerReturns() {
        val player = startPlayer().get()
        // Back starts the admin panel but does not finish the player, so leaving the admin screen
        // comes back to it.
        player.onBackPressed()
        val intent = nextStarted()!!
        assertEquals(AdminActivity::class.java.name, intent.className())
        assertFalse(player.isFinishing)

        val admin = Robolectric.buildActivity(AdminActivity::class.java, intent).setup().get()
        admin.findViewById<Button>(R.id.btnBackToPlayer).performClick()
        assertTrue(admin.isFinishing)
    }

    @Test
    fun reloadRequestReloadsOnReturnAndClearsFlag() {
        // pause() puts the player behind the admin screen, so the later resume() runs onResume as
        // on a real return.
        val controller = startPlayer().pause()
        val admin = adminClick(R.id.btnReloadPlayer)
        assertTrue(prefs().getBoolean(AdminActivity.PREF_RELOAD_REQUESTED, false))
        // The admin screen finishes 600 ms after the click: not yet at 599 ms, but at 600.
        idleFor(599)
        assertFalse(admin.isFinishing)
        idleFor(1)
        assertTrue(admin.isFinishing)

        controller.resume()
        // One reload shows that onResume read the flag, and removing the flag keeps a later resume
        // from reloading again.
        assertEquals(1, shadowOf(webView(controller.get())).reloadInvocations)
        assertFalse(prefs().getBoolean(AdminActivity.PREF_RELOAD_REQUESTED, false))
    }

    @Test
    fun showInfoShowsOverlayOnReturnThenHides() {
        val controller = startPlayer().pause()
        // Show Info finishes the admin screen at once, with no idle needed, unlike Reload.
        assertTrue(adminClick(R.id.btnShowInfo).isFinishing)
        controller.resume()

        val player = controller.get()
        val overlay = player.findViewById<TextView>(R.id.infoOverlay)
        // The expected size comes from the same helper the overlay text uses, so the check holds
        // on any display.
        val (width, height) = ImmersiveHelper.getCurrentModeSize(player.window)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertTrue(overlay.text.contains("1.7.2"))
        assertTrue(overlay.text.contains("${width}x$height"))
        assertTrue(overlay.text.contains("MB / 500 MB"))
        assertFalse(prefs().getBoolean(AdminActivity.PREF_SHOW_INFO_REQUESTED, false))
        // The overlay is hidden by a post delayed 10 s from the resume.
        idleFor(10_000)
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun failedMainPageLoadIsRetried() {
        val webView = webView(startPlayer().get())
        val client = shadowOf(webView).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        // An error on a sub-resource schedules nothing; only a main-frame error posts the 5 s
        // retry.
        client.onReceivedError(webView, request(mainFrame = false), error)
        idleFor(60_000)
        assertEquals(0, shadowOf(webView).reloadInvocations)

        client.onReceivedError(webView, request(mainFrame = true), error)
        // 60 s is well past the 5 s retry delay, and exactly one reload follows the single
        // main-frame error.
        idleFor(60_000)
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun mediaBridgeResolvesCachedCopyAndEvictsIt() {
        // The bridge object is fetched back under the name the page's JavaScript uses.
        val bridge = shadowOf(webView(startPlayer().get())).getJavascriptInterface("QuataraMedia")
        fun call(name: String, url: String): Any? {
            val method = bridge.javaClass.getMethod(name, String::class.java)
            assertTrue(method.isAnnotationPresent(JavascriptInterface::class.java))
            // isAccessible is set because the bridge is an anonymous object whose class is not
            // public, so reflection could not call it otherwise.
            return method.apply { isAccessible = true }.invoke(bridge, url)
        }
        val url = "https://screens.s3.eu-west-1.amazonaws.com/loop/intro.mp4?X-Amz-Signature=1"
        // The key is the MD5 hex of host and path, without scheme or query, so the test can place
        // a cached copy where MediaCache looks.
        val key = MessageDigest.getInstance("MD5").digest("screens.s3.eu-west-1.amazonaws.com/loop/intro.mp4".toByteArray())
            .joinToString("") { "%02x".format(it) }
        val cached = File(mediaCacheDir(), "$key.bin").apply { writeBytes(ByteArray(64)) }

        val local = call("resolveLocal", url) as String
        // The local URL keeps the original .mp4 extension, while the file on disk is named .bin.
        assertTrue(local, local.matches(Regex("http://127\\.0\\.0\\.1:\\d+/m/$key\\.mp4")))
        call("evict", url)
        assertFalse(cached.exists())
    }

    /**
     * A minimal request stub: only isForMainFrame matters to the player's client.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse("https://quatara.com/player/")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
