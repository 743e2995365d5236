package com.quatara.display;

import android.view.View;

/**
 * Routes one click to an AdminActivity handler chosen by mode. Modes 0 to 3 each have their own
 * handler, and any other value, negative included, falls through to onExitAppClick.
 */
public final class AdminClickListener implements View.OnClickListener {
    public final int mode;
    public final AdminActivity activity;

    public AdminClickListener(AdminActivity adminActivity, int mode) {
        this.mode = mode;
        this.activity = adminActivity;
    }

    @Override
    // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                AdminActivity.onBackToPlayerClick(this.activity, view);
                return;
            case 1:
                AdminActivity.onWifiSettingsClick(this.activity, view);
                return;
            case 2:
                AdminActivity.onSystemSettingsClick(this.activity, view);
                return;
            case 3:
                AdminActivity.onClearCacheClick(this.activity, view);
                return;
            default:
                AdminActivity.onExitAppClick(this.activity, view);
                return;
        }
    }
}
