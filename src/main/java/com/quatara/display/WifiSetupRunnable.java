package com.quatara.display;

public final class WifiSetupRunnable implements Runnable {
    public final int mode;
    public final WifiSetupActivity activity;

    public WifiSetupRunnable(WifiSetupActivity wifiSetupActivity, int i) {
        this.mode = i;
        this.activity = wifiSetupActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Modes 0 and 1 run their matching tasks. Any other value, not only 2, runs runTask2.
        int i = this.mode;
        if (i == 0) {
            WifiSetupActivity.runTask0(this.activity);
        } else if (i != 1) {
            WifiSetupActivity.runTask2(this.activity);
        } else {
            WifiSetupActivity.runTask1(this.activity);
        }
    }
}
