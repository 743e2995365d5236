/*
 * Checks that the kiosk keeps itself running. KioskService goes to the foreground with a
 * low-importance, badge-less notification that opens the player, asks to be recreated after being
 * killed, and relaunches the splash screen when its task is removed. BootReceiver starts the
 * splash screen after boot unless auto-start has been switched off.
 */
package com.quatara.display

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KioskTest {

    @Test
    fun serviceRunsInForegroundAndRelaunchesWhenTaskRemoved() {
        val service = Robolectric.buildService(KioskService::class.java).create().get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("quatara_kiosk_channel", notification.channelId)
        assertEquals(PlayerActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.className())
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("quatara_kiosk_channel")
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
        assertFalse(channel.canShowBadge())
        // START_STICKY asks the system to recreate the service after killing it, and such a
        // restart passes a null intent, as here.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))

        service.onTaskRemoved(null)
        val relaunch = nextStarted()!!
        assertEquals(SplashActivity::class.java.name, relaunch.className())
        // Masking keeps the check on NEW_TASK alone, whatever other flags the relaunch sets.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, relaunch.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test
    fun bootStartsSplashUnlessAutoStartIsOff() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The broadcast is delivered on the main looper, so the receiver runs only once the looper
        // idles.
        idleFor(0)
        val launch = nextStarted()!!
        assertEquals(SplashActivity::class.java.name, launch.className())
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launch.flags and Intent.FLAG_ACTIVITY_NEW_TASK)

        // The first broadcast launched with no value stored; storing false is what turns
        // auto-start off.
        prefs().edit().putBoolean(AdminActivity.PREF_AUTO_START, false).commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idleFor(0)
        assertNull(nextStarted())
    }
}
