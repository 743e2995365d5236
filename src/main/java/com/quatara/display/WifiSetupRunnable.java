package com.quatara.display;

public final class WifiSetupRunnable implements Runnable {
    public final int mode;
    public final WifiSetupActivity activity;

    public WifiSetupRunnable(WifiSetupActivity wifiSetupActivity, int mode) {
        this.mode = mode;
        this.activity = wifiSetupActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Modes 0 and 1 run their matching tasks. Any other value, not only 2, runs onNetworkLost.
        if (this.mode == 0) {
            WifiSetupActivity.onNetworkAvailable(this.activity);
        } else if (this.mode != 1) {
            WifiSetupActivity.onNetworkLost(this.activity);
        } else {
            WifiSetupActivity.onNetworkSettled(this.activity);
        }
    }
}
