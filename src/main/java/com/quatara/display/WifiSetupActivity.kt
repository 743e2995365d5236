/*
 * Runs a first-run network screen: it shows a connected or disconnected view, lets the user open
 * the system WiFi settings, and hands off to PlayerActivity once setup is marked complete. The
 * network state comes from two places: a direct check of the active network on create and resume,
 * and a ConnectivityManager callback whose events are sent to the main thread. The companion
 * functions take the activity as an argument and call its private members. A main-looper handler
 * holds the delayed post that follows a network becoming available, and losing a network clears
 * that handler.
 */
package com.quatara.display

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class WifiSetupActivity : AppCompatActivity() {

    /**
     * Each function here receives the activity explicitly, so it can reach the activity's private
     * views, handler and helpers.
     */
    companion object {
        @JvmStatic
        fun onConnectClick(activity: WifiSetupActivity, view: View) = activity.openWifiSettings()

        @JvmStatic
        fun onSkipClick(activity: WifiSetupActivity, view: View) = activity.checkAndProceed()

        /**
         * Proceeds straight to the player without re-checking the network, unlike onSkipClick.
         */
        @JvmStatic
        fun onContinueClick(activity: WifiSetupActivity, view: View) = with(activity) {
            markSetupComplete()
            launchPlayer()
        }

        @JvmStatic
        fun onNetworkAvailable(activity: WifiSetupActivity): Unit = with(activity) {
            // The callback runs off the main thread, so the delayed post is made from the
            // UI thread. onLost cancels the post; it can still run after the activity has
            // finished.
            handler.postDelayed(WifiSetupRunnable(this, 1), 1000L)
        }

        @JvmStatic
        fun onNetworkSettled(activity: WifiSetupActivity) = activity.showConnectedState()

        @JvmStatic
        fun onNetworkLost(activity: WifiSetupActivity) = with(activity) {
            // Clears every pending callback and message on this handler, including the 1000 ms
            // post queued by onNetworkAvailable, so a settle that has not run yet cannot bring
            // back the connected view.
            handler.removeCallbacksAndMessages(null)
            showDisconnectedState()
        }
    }

    private lateinit var statusText: TextView
    private lateinit var instructionText: TextView
    private lateinit var connectBtn: Button
    private lateinit var skipBtn: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var connectedLayout: LinearLayout
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveHelper.enterImmersiveMode(window)
        setContentView(R.layout.activity_wifi_setup)

        statusText = findViewById(R.id.statusText)
        instructionText = findViewById(R.id.instructionText)
        connectBtn = findViewById(R.id.connectBtn)
        skipBtn = findViewById(R.id.skipBtn)
        progressBar = findViewById(R.id.progressBar)
        connectedLayout = findViewById(R.id.connectedLayout)

        // Each button gets its own WifiSetupClickListener with a distinct index; the continue
        // button is wired the same way below.
        connectBtn.setOnClickListener(WifiSetupClickListener(this, 0))
        skipBtn.setOnClickListener(WifiSetupClickListener(this, 1))

        val continueBtn = findViewById<Button>(R.id.continueBtn)
        continueBtn.setOnClickListener(WifiSetupClickListener(this, 2))

        // Sets the first visible state before any callback exists, so the screen is never left
        // with all sections in their layout defaults.
        if (isNetworkAvailable()) {
            showConnectedState()
        } else {
            showDisconnectedState()
        }

        // Registered after the first state is shown, so a network that is already up can still
        // report onAvailable and lead to the connected view again after the delay.
        registerNetworkCallback()
    }

    // If returning from WiFi settings with a valid network, show the connected state
    override fun onResume() {
        super.onResume()
        ImmersiveHelper.enterImmersiveMode(window)
        // Only ever switches to connected here; a disconnected view stays until the network
        // callback or a later resume finds a network.
        if (isNetworkAvailable()) {
            showConnectedState()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Any failure while re-entering immersive mode is ignored, so a focus change cannot
            // crash the screen.
            try { ImmersiveHelper.enterImmersiveMode(window) } catch (_: Exception) {}
        }
    }

    private fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Any active network with internet capability counts, not only WiFi; a missing network or
        // missing capabilities gives false.
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun openWifiSettings() {
        // Open native Android WiFi settings
        try {
            val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: Exception) {
            // If WiFi settings panel unavailable, try wireless settings
            try {
                val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } catch (e2: Exception) {
                statusText.text = "Could not open WiFi settings. Please use the remote to navigate to Settings > Network."
            }
        }
    }

    /**
     * Backs the skip button, which proceeds only when a network is present and otherwise leaves
     * the user on this screen with a message.
     */
    private fun checkAndProceed() {
        if (isNetworkAvailable()) {
            markSetupComplete()
            launchPlayer()
        } else {
            statusText.text = "No network connection detected. Please connect to WiFi first."
        }
    }

    private fun showConnectedState() {
        progressBar.visibility = View.GONE
        connectBtn.visibility = View.GONE
        skipBtn.visibility = View.GONE
        connectedLayout.visibility = View.VISIBLE

        val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        // Strips the quotes the platform puts around the name, so "\"CafeNet\"" becomes CafeNet;
        // "Connected" is shown only when the connection info or the SSID is null.
        val ssid = wm.connectionInfo?.ssid?.replace("\"", "") ?: "Connected"

        statusText.text = "Connected to WiFi"
        instructionText.text = "Network: $ssid"
    }

    private fun showDisconnectedState() {
        connectedLayout.visibility = View.GONE
        progressBar.visibility = View.GONE
        connectBtn.visibility = View.VISIBLE
        skipBtn.visibility = View.VISIBLE

        statusText.text = "No WiFi Connection"
        instructionText.text = "Connect this device to your venue's WiFi network to get started."
    }

    private fun showConnectingState() {
        progressBar.visibility = View.VISIBLE
        connectBtn.visibility = View.GONE
        statusText.text = "Connecting..."
    }

    private fun registerNetworkCallback() {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Matches any network that offers internet capability, the same test that
        // isNetworkAvailable applies.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Give the connection a moment to settle before reading its info
                runOnUiThread(WifiSetupRunnable(this@WifiSetupActivity, 0))
            }

            override fun onLost(network: Network) {
                runOnUiThread(WifiSetupRunnable(this@WifiSetupActivity, 2))
            }
        }

        // The callback is kept in a field so that onDestroy can unregister the same instance.
        cm.registerNetworkCallback(request, networkCallback!!)
    }

    private fun markSetupComplete() {
        // apply() writes asynchronously, so the flag may not be on disk yet when launchPlayer
        // starts the next activity.
        getSharedPreferences("quatara_prefs", MODE_PRIVATE).edit()
            .putBoolean("setup_complete", true)
            .apply()
    }

    private fun launchPlayer() {
        val intent = Intent(this, PlayerActivity::class.java)
        // Clearing the task and then calling finish() removes this screen from the back stack, so
        // pressing back in the player cannot return here.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The callback is null only if registration never ran, in which case there is nothing to
        // unregister.
        networkCallback?.let {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.unregisterNetworkCallback(it)
        }
    }
}
