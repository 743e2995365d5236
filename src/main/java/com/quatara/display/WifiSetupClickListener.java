package com.quatara.display;

import android.view.View;

public final class WifiSetupClickListener implements View.OnClickListener {
    public final int mode;
    public final WifiSetupActivity activity;

    public WifiSetupClickListener(WifiSetupActivity wifiSetupActivity, int i) {
        this.mode = i;
        this.activity = wifiSetupActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Modes 0 and 1 go to their matching handlers. Any other value, not only 2, reaches
        // onButtonClick2.
        int i = this.mode;
        if (i == 0) {
            WifiSetupActivity.onButtonClick0(this.activity, view);
        } else if (i != 1) {
            WifiSetupActivity.onButtonClick2(this.activity, view);
        } else {
            WifiSetupActivity.onButtonClick1(this.activity, view);
        }
    }
}
