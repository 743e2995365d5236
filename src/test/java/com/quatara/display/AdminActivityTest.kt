/*
 * Drives AdminActivity under Robolectric through its buttons, its switch and its confirmation
 * dialogs. Each action is checked by the shared preferences, cache files, cookies and activity
 * starts it leaves behind. Each test builds a fresh admin screen with start(). confirm() opens a
 * button's dialog and answers it, so the risky actions are checked when confirmed and, in the last
 * test, when each is cancelled. Timed steps run only when the main looper is idled, so a delayed
 * restart shows up only after the matching idle.
 */
package com.quatara.display

import android.content.DialogInterface
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AdminActivityTest {

    /**
     * setup() runs the activity through create, start and resume, so its views and listeners exist
     * before any click.
     */
    private fun start(): AdminActivity = Robolectric.buildActivity(AdminActivity::class.java).setup().get()

    private fun AdminActivity.click(id: Int) = findViewById<Button>(id).performClick()

    private fun AdminActivity.status() = findViewById<TextView>(R.id.adminStatusText)

    /** Clicks the button, then the confirmation dialog's positive or negative button. */
    private fun AdminActivity.confirm(id: Int, which: Int) {
        click(id)
        // The latest dialog is the one the click just opened; the cast fails the test if it is not
        // an AlertDialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(which).performClick()
        // Idling for zero time runs what the dialog button posted without letting any delayed step
        // fire.
        idleFor(0)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun showsDeviceInfoAndStoresAutoStartSwitch() {
        val admin = start()
        val info = admin.findViewById<TextView>(R.id.deviceInfoText).text
        assertTrue(info.contains("App Version: 1.7.2"))
        assertTrue(info.contains("Player URL: https://quatara.com/player/"))

        val switch = admin.findViewById<SwitchCompat>(R.id.switchAutoStart)
        // With no value stored the switch shows as on, which matches BootReceiver's default of
        // true.
        assertTrue(switch.isChecked)
        assertEquals(View.GONE, admin.status().visibility)
        switch.performClick()
        assertFalse(prefs().getBoolean(AdminActivity.PREF_AUTO_START, true))
        assertEquals("Auto-launch on boot: DISABLED", admin.status().text.toString())
        assertEquals(View.VISIBLE, admin.status().visibility)

        // A second admin screen reads the stored false, so the choice outlives the screen that
        // made it.
        assertFalse(start().findViewById<SwitchCompat>(R.id.switchAutoStart).isChecked)
    }

    @Test
    fun settingsShortcutsOpenSystemScreens() {
        val admin = start()
        admin.click(R.id.btnWifiSettings)
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted()!!.action)
        admin.click(R.id.btnSystemSettings)
        assertEquals(Settings.ACTION_SETTINGS, nextStarted()!!.action)

        checkActivities()
        // Once the wireless-settings action resolves to an activity, the Wi-Fi button opens it in
        // place of ACTION_WIFI_SETTINGS.
        resolvable(Settings.ACTION_WIRELESS_SETTINGS)
        admin.click(R.id.btnWifiSettings)
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted()!!.action)
    }

    @Test
    fun resetClearsSetupAndOpensWifiSetupInFreshTask() {
        // commit() writes synchronously, so the activity created next already sees setup as
        // complete.
        prefs().edit().putBoolean("setup_complete", true).commit()
        val admin = start()
        admin.confirm(R.id.btnReconfigure, DialogInterface.BUTTON_POSITIVE)
        assertFalse(prefs().getBoolean("setup_complete", true))
        assertStartedInFreshTask(WifiSetupActivity::class.java)
        assertTrue(admin.isFinishing)
    }

    @Test
    fun clearCacheEmptiesCachesThenRestartsPlayer() {
        val dir = mediaCacheDir()
        // Both the finished .bin copy and the unfinished .tmp download must be gone after the
        // clear.
        val cached = File(dir, "0123456789abcdef0123456789abcdef.bin").apply { writeText("x") }
        val partial = File(dir, "0123456789abcdef0123456789abcdef.tmp").apply { writeText("x") }
        CookieManager.getInstance().setCookie("https://quatara.com", "session=1")
        val admin = start()

        admin.confirm(R.id.btnClearCache, DialogInterface.BUTTON_POSITIVE)
        assertFalse(cached.exists())
        assertFalse(partial.exists())
        assertNull(CookieManager.getInstance().getCookie("https://quatara.com"))
        assertEquals("Cache cleared. Restarting player...", admin.status().text.toString())
        // The player restart is delayed: nothing is started until the looper has idled 1500 ms.
        assertNull(nextStarted())
        idleFor(1500)
        assertStartedInFreshTask(PlayerActivity::class.java)
        assertTrue(admin.isFinishing)
    }

    @Test
    fun exitFinishesTheApp() {
        val admin = start()
        admin.confirm(R.id.btnExitApp, DialogInterface.BUTTON_POSITIVE)
        assertTrue(admin.isFinishing)
    }

    @Test
    fun cancelInEachDialogChangesNothing() {
        prefs().edit().putBoolean("setup_complete", true).commit()
        val cached = File(mediaCacheDir(), "fedcba9876543210fedcba9876543210.bin").apply { writeText("x") }
        val admin = start()
        // All three dialogs are answered with their negative button in turn, on the same screen.
        for (id in listOf(R.id.btnReconfigure, R.id.btnClearCache, R.id.btnExitApp)) {
            admin.confirm(id, DialogInterface.BUTTON_NEGATIVE)
        }
        // 2000 ms is longer than the 1500 ms the confirmed clear needed, so any restart a cancel
        // had scheduled would have started by now.
        idleFor(2000)
        assertTrue(prefs().getBoolean("setup_complete", false))
        assertTrue(cached.exists())
        assertNull(nextStarted())
        assertFalse(admin.isFinishing)
        cached.delete()
    }
}
