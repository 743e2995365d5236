/*
 * Click listener that routes a click to one of three WifiSetupActivity handlers, picked by the
 * mode fixed when it is built.
 */
package com.quatara.display;

import android.view.View;

public final class WifiSetupClickListener implements View.OnClickListener {
    public final int mode;
    public final WifiSetupActivity activity;

    public WifiSetupClickListener(WifiSetupActivity wifiSetupActivity, int mode) {
        this.mode = mode;
        this.activity = wifiSetupActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Modes 0 and 1 go to their matching handlers. Any other value, not only 2, reaches
        // onContinueClick.
        if (this.mode == 0) {
            WifiSetupActivity.onConnectClick(this.activity, view);
        } else if (this.mode != 1) {
            WifiSetupActivity.onContinueClick(this.activity, view);
        } else {
            WifiSetupActivity.onSkipClick(this.activity, view);
        }
    }
}
