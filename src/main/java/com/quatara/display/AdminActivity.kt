/*
 * Runs the player's admin panel: onCreate fills a device info block, binds the auto-start switch
 * straight to SharedPreferences and attaches listener objects to each button. The button work
 * lives in @JvmStatic companion functions that take the activity as a parameter and use
 * with(activity), so finish, startActivity and findViewById act on that instance. Clearing the
 * cache, resetting setup and exiting run only after confirmAction's dialog is accepted. Requests
 * for the player are left as boolean flags in the shared preferences file before this screen
 * closes, while a restart or reset clears the whole task and starts a fresh activity.
 */
package com.quatara.display

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat

/**
 * Admin Settings Activity - configuration panel for the player.
 *
 * Provides:
 * - Device info (model, Android version, app version)
 * - Auto-launch on boot toggle
 * - System settings access (Wi-Fi, general settings)
 * - Clear cache & reload player
 * - Screen reconfiguration
 * - Exit app
 * - Back navigation to player
 */
class AdminActivity : AppCompatActivity() {
    /**
     * The handlers receive the clicked view as an argument, but none of them read it.
     */
    companion object {
        const val PREFS_NAME = "quatara_prefs"
        /**
         * When this key is absent, onCreate shows the switch as on, so auto-start counts as
         * enabled until someone turns it off.
         */
        const val PREF_AUTO_START = "auto_start_on_boot"
        /**
         * Only onReloadPlayerClick sets this flag to true, and no code in this file clears either
         * request flag.
         */
        const val PREF_RELOAD_REQUESTED = "reload_requested"
        const val PREF_SHOW_INFO_REQUESTED = "show_info_requested"

        @JvmStatic
        fun onBackToPlayerClick(activity: AdminActivity, view: View) = with(activity) {
            finish()
        }

        @JvmStatic
        fun onWifiSettingsClick(activity: AdminActivity, view: View) = with(activity) {
            // Some devices have no activity for ACTION_WIFI_SETTINGS, so startActivity throws and
            // the broader wireless settings screen opens instead; that second call has no guard of
            // its own.
            try {
                startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            } catch (e: Exception) {
                startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
            }
        }

        @JvmStatic
        fun onSystemSettingsClick(activity: AdminActivity, view: View) = with(activity) {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }

        @JvmStatic
        fun onClearCacheClick(activity: AdminActivity, view: View) = with(activity) {
            // None of the lambda runs unless the dialog's positive button is pressed, and Cancel
            // leaves everything untouched.
            confirmAction(
                    "Clear Cache & Reload?",
                    "This will delete all cached player data and cookies, then restart the player. The screen may need to re-pair with your Quatara account.\n\nAre you sure you want to continue?",
                    "Clear & Reload"
            ) {
                // Clear Android WebView cache
                WebView(this).apply {
                    // This throwaway WebView exists only to reach these calls. The WebView cache
                    // is per application, so clearCache(true) also removes the disk files used by
                    // the player's own WebView, and destroy releases the temporary instance.
                    clearCache(true)
                    clearHistory()
                    destroy()
                }
                // Passing null means there is no callback, so cookie removal finishes
                // asynchronously and may still be running when the delayed task fires.
                CookieManager.getInstance().removeAllCookies(null)

                // Clear the media cache
                try {
                    // Any failure here is swallowed so that the status message and the delayed
                    // restart still happen.
                    MediaCache.clear()
                } catch (e: Exception) {
                }

                // This status text stays visible for the 1500 ms before the delayed task with code
                // 1 runs.
                val status = findViewById<TextView>(R.id.adminStatusText)
                status.text = "Cache cleared. Restarting player..."
                status.visibility = View.VISIBLE

                // Wait briefly so user sees the status, then close Admin and launch a fresh PlayerActivity
                Handler(Looper.getMainLooper()).postDelayed(ActivityDelayedTask(this, 1), 1500)
            }
        }

        @JvmStatic
        fun onExitAppClick(activity: AdminActivity, view: View) = with(activity) {
            confirmAction(
                    "Exit Quatara Player?",
                    "The screen will stop displaying content until the app is launched again.",
                    "Exit App"
            ) {
                // Finishes this activity and every activity beneath it in the task that shares its
                // affinity.
                finishAffinity()
            }
        }

        @JvmStatic
        fun onReconfigureClick(prefs: SharedPreferences, activity: AdminActivity, view: View) = with(activity) {
            confirmAction(
                    "Reset This Screen?",
                    "This will reset the device setup and return to the configuration screen. The screen will stop displaying content until it is set up and paired again.\n\nAre you sure you want to continue?",
                    "Reset Screen"
            ) {
                // The key is written as a literal rather than through a companion constant. apply
                // updates the in-memory value at once, so the setup activity started next already
                // reads false.
                prefs.edit().putBoolean("setup_complete", false).apply()
                val intent = Intent(this, WifiSetupActivity::class.java).apply {
                    // Combining CLEAR_TASK with NEW_TASK empties the current task, so Back cannot
                    // return to the player or to this panel.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                startActivity(intent)
                finish()
            }
        }

        @JvmStatic
        fun onReloadPlayerClick(prefs: SharedPreferences, activity: AdminActivity, view: View): Unit = with(activity) {
            // No confirmation is asked because only a flag is set and the cache stays intact; the
            // delayed task with code 0 runs 600 ms later.
            prefs.edit().putBoolean(PREF_RELOAD_REQUESTED, true).apply()
            val status = findViewById<TextView>(R.id.adminStatusText)
            status.text = "Reloading player..."
            status.visibility = View.VISIBLE

            // Return to player quickly so it can reload
            Handler(Looper.getMainLooper()).postDelayed(ActivityDelayedTask(this, 0), 600)
        }

        @JvmStatic
        fun onShowInfoClick(prefs: SharedPreferences, activity: AdminActivity, view: View) = with(activity) {
            // Unlike reload, there is no status message and no delay: the flag is written and the
            // panel closes at once.
            prefs.edit().putBoolean(PREF_SHOW_INFO_REQUESTED, true).apply()
            finish()
        }

        @JvmStatic
        fun returnToPlayer(activity: AdminActivity) = with(activity) {
            finish()
        }

        @JvmStatic
        fun restartPlayer(activity: AdminActivity) = with(activity) {
            // Clearing the task forces a new PlayerActivity instance instead of resuming the
            // existing one, and this panel is finished afterwards.
            val intent = Intent(this, PlayerActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            startActivity(intent)
            finish()
        }
    }

    /**
     * Builds and shows a two-button dialog. onConfirm runs only from the positive button, and
     * Cancel has no listener, so it only dismisses the dialog.
     */
    private fun confirmAction(title: String, message: String, confirmLabel: String, onConfirm: () -> Unit) {
        val dialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton("Cancel", null)
            .setPositiveButton(confirmLabel) { _, _ -> onConfirm() }
            .create()

        // Focus the safe (cancel) button by default
        dialog.setOnShowListener { _ ->
            val btn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            // The buttons exist only once the dialog is shown, so focus is set from the show
            // listener. With focus on Cancel, a select press from a remote or keyboard dismisses
            // the dialog instead of confirming.
            btn?.requestFocus()
        }

        dialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied before the layout is inflated and again in onWindowFocusChanged.
        ImmersiveHelper.enterImmersiveMode(window)
        setContentView(R.layout.activity_admin)

        // This same instance is handed to each AdminPreferenceClickListener below.
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)

        // Show device info
        val infoText = findViewById<TextView>(R.id.deviceInfoText)
        // If a NameNotFoundException is thrown for the app's own package, the text "unknown" is
        // shown instead.
        val versionName = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            "unknown"
        }
        infoText.text = buildString {
            append("Device: ${Build.MANUFACTURER} ${Build.MODEL}\n")
            append("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n")
            append("App Version: $versionName\n")
            // The player address is a fixed string here, not read from preferences.
            append("Player URL: https://quatara.com/player/")
        }

        // Auto-start on boot toggle
        val autoStartSwitch = findViewById<SwitchCompat>(R.id.switchAutoStart)
        autoStartSwitch.isChecked = prefs.getBoolean(PREF_AUTO_START, true)
        // The listener is attached after isChecked is set, so the initial state neither rewrites
        // the preference nor shows a status; each later toggle saves at once.
        autoStartSwitch.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean(PREF_AUTO_START, isChecked).apply()
            val status = findViewById<TextView>(R.id.adminStatusText)
            status.text = if (isChecked) "Auto-launch on boot: ENABLED" else "Auto-launch on boot: DISABLED"
            status.visibility = View.VISIBLE
        }

        // Back button - return to player
        findViewById<Button>(R.id.btnBackToPlayer).setOnClickListener(AdminClickListener(this, 0))

        // Open Wi-Fi settings
        findViewById<Button>(R.id.btnWifiSettings).setOnClickListener(AdminClickListener(this, 1))

        // Reconfigure screen - reset setup and re-run wizard, with confirmation
        findViewById<Button>(R.id.btnReconfigure).setOnClickListener(AdminPreferenceClickListener(prefs, this, 0))

        // Open system settings
        findViewById<Button>(R.id.btnSystemSettings).setOnClickListener(AdminClickListener(this, 2))

        // Clear cache and restart the player - with confirmation
        findViewById<Button>(R.id.btnClearCache).setOnClickListener(AdminClickListener(this, 3))

        // Reload player: flag the request without touching the cache
        findViewById<Button>(R.id.btnReloadPlayer).setOnClickListener(AdminPreferenceClickListener(prefs, this, 1))

        // Show info overlay - flag the request and return to the player
        findViewById<Button>(R.id.btnShowInfo).setOnClickListener(AdminPreferenceClickListener(prefs, this))

        // Exit app - with confirmation to prevent accidental exit
        findViewById<Button>(R.id.btnExitApp).setOnClickListener(AdminClickListener(this, 4))
    }

    /**
     * Dialogs and external settings screens take window focus away, so immersive mode is reapplied
     * whenever focus returns; any exception from that call is ignored.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            try {
                ImmersiveHelper.enterImmersiveMode(window)
            } catch (e: Exception) {
            }
        }
    }
}
