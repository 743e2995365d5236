/*
 * Shows a splash layout edge to edge in immersive mode, then moves on to PlayerActivity after a
 * fixed delay. onCreate posts a delayed task on the main-thread handler. Back presses and
 * onDestroy remove that task, so it cannot fire after the splash is gone.
 */
package com.quatara.display

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

class SplashActivity : AppCompatActivity() {

    companion object {
        private const val SPLASH_DURATION_MS = 2500L
        private const val TAG = "QuataraSplash"

        @JvmStatic
        fun launchPlayer(activity: SplashActivity) = activity.launchPlayer()

        @JvmStatic
        fun applyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            return WindowInsetsCompat.CONSUMED
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private val launchRunnable = ActivityDelayedTask(this, 2)

    override fun onBackPressed() {
        // Cancel before removing the task so the delayed launch cannot still run.
        handler.removeCallbacks(launchRunnable)
        finishAndRemoveTask()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the window lays out behind the system bars from the
        // start.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        super.onCreate(savedInstanceState)

        try {
            ImmersiveHelper.enterImmersiveMode(window)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to enter immersive mode", e)
        }

        setContentView(R.layout.activity_splash)

        val rootView = findViewById<View>(android.R.id.content)
        ViewCompat.setOnApplyWindowInsetsListener(rootView, SplashInsetsListener())

        // Fires SPLASH_DURATION_MS (2500 ms) after creation.
        handler.postDelayed(launchRunnable, SPLASH_DURATION_MS)
    }

    override fun onDestroy() {
        handler.removeCallbacks(launchRunnable)
        super.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied on every focus gain so immersive mode returns after the window loses focus.
        if (hasFocus) {
            try {
                ImmersiveHelper.enterImmersiveMode(window)
            } catch (_: Exception) {
            }
        }
    }

    private fun launchPlayer() {
        try {
            startActivity(Intent(this, PlayerActivity::class.java))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start PlayerActivity", e)
        }
        // Runs even if startActivity throws, so the splash never stays on screen.
        finish()
    }
}
