package com.quatara.display;

public final class PlayerRunnable implements Runnable {
    public final int mode;
    public final PlayerActivity activity;

    public PlayerRunnable(PlayerActivity playerActivity, int mode) {
        this.mode = mode;
        this.activity = playerActivity;
    }

    @Override
    // java.lang.Runnable
    public final void run() {
        // Mode 0 hides the info overlay, and every other mode retries the page load.
        if (this.mode == 0) {
            PlayerActivity.hideInfoOverlay(this.activity);
        } else {
            PlayerActivity.retryLoad(this.activity);
        }
    }
}
