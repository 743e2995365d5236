package com.quatara.display;

public final class PlayerRunnable implements Runnable {
    public final int mode;
    public final PlayerActivity activity;

    public PlayerRunnable(PlayerActivity playerActivity, int i) {
        this.mode = i;
        this.activity = playerActivity;
    }

    @Override
    // java.lang.Runnable
    public final void run() {
        // Mode 0 runs PlayerActivity.runTask, and every other mode runs the setupWebView task.
        int i = this.mode;
        if (i == 0) {
            PlayerActivity.runTask(this.activity);
        } else {
            PlayerActivity.runTask1(this.activity);
        }
    }
}
