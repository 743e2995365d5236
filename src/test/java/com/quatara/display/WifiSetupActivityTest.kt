/*
 * Robolectric tests of the WiFi setup screen, with connectivity faked through the
 * ConnectivityManager shadow. setNetworkUp installs or clears the active network, and start
 * applies it before the activity is built. The tests then drive the screen through its registered
 * network callback, its skip and continue buttons, and its connect button's settings fallbacks,
 * and they check completion through the setup_complete preference and the intent that is started.
 */
package com.quatara.display

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class WifiSetupActivityTest {

    private val cm get() = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Down means no active network info at all; up means a connected WiFi NetworkInfo plus
     * capabilities with NET_CAPABILITY_INTERNET tied to that active network.
     */
    private fun setNetworkUp(up: Boolean) {
        if (!up) {
            shadowOf(cm).setActiveNetworkInfo(null)
            return
        }
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun start(networkUp: Boolean): WifiSetupActivity {
        setNetworkUp(networkUp)
        return Robolectric.buildActivity(WifiSetupActivity::class.java).setup().get()
    }

    private fun WifiSetupActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun WifiSetupActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun networkCallbacksSwitchStatesAndContinueCompletesSetup() {
        val wifi = start(networkUp = false)
        assertEquals("No WiFi Connection", wifi.text(R.id.statusText))
        assertTrue(wifi.visible(R.id.connectBtn))
        assertTrue(wifi.visible(R.id.skipBtn))
        assertFalse(wifi.visible(R.id.connectedLayout))

        setNetworkUp(true)
        // single() also asserts that exactly one callback is registered by this point.
        val callback = shadowOf(cm).networkCallbacks.single()
        callback.onAvailable(cm.activeNetwork!!)
        // The connected state appears 1000 ms after onAvailable: it is still hidden at 999 ms and
        // shown after one more millisecond.
        idleFor(999)
        assertFalse(wifi.visible(R.id.connectedLayout))
        idleFor(1)
        assertEquals("Connected to WiFi", wifi.text(R.id.statusText))
        assertTrue(wifi.text(R.id.instructionText).startsWith("Network: "))
        assertTrue(wifi.visible(R.id.connectedLayout))
        assertFalse(wifi.visible(R.id.connectBtn))
        assertFalse(wifi.visible(R.id.skipBtn))

        callback.onLost(cm.activeNetwork!!)
        // Idling for zero ms runs only tasks that are already due, so onLost must update the text
        // without any delay.
        idleFor(0)
        assertEquals("No WiFi Connection", wifi.text(R.id.statusText))
        callback.onAvailable(cm.activeNetwork!!)
        // Waiting out the 1000 ms again puts the screen back in its connected state before
        // continuing.
        idleFor(1000)

        wifi.findViewById<Button>(R.id.continueBtn).performClick()
        assertTrue(prefs().getBoolean("setup_complete", false))
        assertStartedInFreshTask(PlayerActivity::class.java)
        assertTrue(wifi.isFinishing)
    }

    @Test
    fun skipProceedsOnlyWhileNetworkIsUp() {
        val wifi = start(networkUp = false)
        wifi.findViewById<Button>(R.id.skipBtn).performClick()
        assertEquals("No network connection detected. Please connect to WiFi first.", wifi.text(R.id.statusText))
        assertNull(nextStarted())
        assertFalse(wifi.isFinishing)

        // No callback runs here, so skip must read the network at click time to proceed.
        setNetworkUp(true)
        wifi.findViewById<Button>(R.id.skipBtn).performClick()
        assertTrue(prefs().getBoolean("setup_complete", false))
        assertEquals(PlayerActivity::class.java.name, nextStarted()!!.className())
    }

    @Test
    fun connectOpensWifiSettingsThenWirelessThenSaysSo() {
        val wifi = start(networkUp = false)
        val connect = wifi.findViewById<Button>(R.id.connectBtn)
        connect.performClick()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted()!!.action)

        // From here on, unresolvable intents throw, so the WiFi settings start fails and the click
        // reports it on the status text instead of starting anything.
        checkActivities()
        connect.performClick()
        assertNull(nextStarted())
        assertTrue(wifi.text(R.id.statusText).startsWith("Could not open WiFi settings."))

        // Once only the wireless settings action resolves, the click falls back to it from WiFi
        // settings.
        resolvable(Settings.ACTION_WIRELESS_SETTINGS)
        connect.performClick()
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted()!!.action)
    }
}
