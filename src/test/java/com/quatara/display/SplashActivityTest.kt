/*
 * Robolectric tests of the launch screen that drive time by advancing the main looper clock: one
 * checks that the player starts only after the splash delay, the other that back pressed during
 * the delay cancels that start.
 */
package com.quatara.display

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun launcherShowsSplashThenStartsPlayer() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.className())
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()

        // 2400 ms and then 100 ms more bracket the delay: nothing may have started at 2400 ms, and
        // the player must have started by 2500 ms.
        idleFor(2400)
        assertNull(nextStarted())
        assertFalse(splash.isFinishing)
        idleFor(100)
        assertEquals(PlayerActivity::class.java.name, nextStarted()!!.className())
        assertTrue(splash.isFinishing)
    }

    @Test
    fun backDuringSplashCancelsStartAndRemovesTask() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        splash.onBackPressed()
        idleFor(3000)
        assertNull(nextStarted())
        assertTrue(splash.isFinishing)
    }
}
