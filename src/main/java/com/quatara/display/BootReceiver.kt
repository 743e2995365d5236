package com.quatara.display

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Starts the app after boot when Admin's "Auto-launch on boot" switch is on.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val prefs = context.getSharedPreferences(AdminActivity.PREFS_NAME, Context.MODE_PRIVATE)
        // Unset counts as on, as the switch shows it.
        if (prefs.getBoolean(AdminActivity.PREF_AUTO_START, true)) {
            context.startActivity(Intent(context, SplashActivity::class.java).apply {
                // NEW_TASK is required to start an activity from a receiver's context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        }
    }
}
