/*
 * Click listener that hands a view click, with a SharedPreferences handle and the AdminActivity,
 * to one of three static handlers on that activity picked by mode: 0 reconfigures, 1 reloads the
 * player, and others show info. The listener holds no other state.
 */
package com.quatara.display;

import android.content.SharedPreferences;
import android.view.View;

public final class AdminPreferenceClickListener implements View.OnClickListener {
    public final int mode;
    public final AdminActivity activity;
    public final SharedPreferences preferences;

    public AdminPreferenceClickListener(SharedPreferences sharedPreferences, AdminActivity adminActivity) {
        // Mode 2 sends every click from a listener built here through the default branch, so it
        // always shows info.
        this.mode = 2;
        this.activity = adminActivity;
        this.preferences = sharedPreferences;
    }

    /**
     * The preferences object is handed unchanged to whichever handler runs.
     */
    public AdminPreferenceClickListener(SharedPreferences sharedPreferences, AdminActivity adminActivity, int mode) {
        this.mode = mode;
        this.preferences = sharedPreferences;
        this.activity = adminActivity;
    }

    @Override
    // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Any mode other than 0 or 1 goes to onShowInfoClick.
        switch (this.mode) {
            case 0:
                AdminActivity.onReconfigureClick(this.preferences, this.activity, view);
                return;
            case 1:
                AdminActivity.onReloadPlayerClick(this.preferences, this.activity, view);
                return;
            default:
                AdminActivity.onShowInfoClick(this.preferences, this.activity, view);
                return;
        }
    }
}
