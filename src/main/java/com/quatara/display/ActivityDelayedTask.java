/*
 * Runnable that defers one activity action chosen by mode: 0 sends an AdminActivity back to the
 * player, 1 restarts the player, and any other value launches the player from a SplashActivity.
 */
package com.quatara.display;

import androidx.appcompat.app.AppCompatActivity;

public final class ActivityDelayedTask implements Runnable {
    public final int mode;
    public final AppCompatActivity activity;

    public ActivityDelayedTask(AppCompatActivity appCompatActivity, int mode) {
        this.mode = mode;
        this.activity = appCompatActivity;
    }

    @Override
    // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                AdminActivity.returnToPlayer((AdminActivity) this.activity);
                return;
            case 1:
                AdminActivity.restartPlayer((AdminActivity) this.activity);
                return;
            default:
                // The cast throws ClassCastException unless the activity is a SplashActivity;
                // cases 0 and 1 likewise need an AdminActivity.
                SplashActivity.launchPlayer((SplashActivity) this.activity);
                return;
        }
    }
}
