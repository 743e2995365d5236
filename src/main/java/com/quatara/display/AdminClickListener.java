package com.quatara.display;

import android.view.View;

/**
 * Routes one click to an AdminActivity handler chosen by mode. Modes 0 to 3 each have their own
 * handler, and any other value, negative included, falls through to onButtonClick4.
 */
public final class AdminClickListener implements View.OnClickListener {
    public final int mode;
    public final AdminActivity activity;

    public AdminClickListener(AdminActivity adminActivity, int i) {
        this.mode = i;
        this.activity = adminActivity;
    }

    @Override
    // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                AdminActivity.onButtonClick0(this.activity, view);
                return;
            case 1:
                AdminActivity.onButtonClick1(this.activity, view);
                return;
            case 2:
                AdminActivity.onButtonClick2(this.activity, view);
                return;
            case 3:
                AdminActivity.onButtonClick3(this.activity, view);
                return;
            default:
                AdminActivity.onButtonClick4(this.activity, view);
                return;
        }
    }
}
