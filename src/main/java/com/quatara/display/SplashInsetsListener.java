/*
 * Stateless insets listener that passes each window-insets dispatch to
 * SplashActivity.applyWindowInsets and returns the insets that method yields, so the activity
 * decides what is consumed.
 */
package com.quatara.display;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class SplashInsetsListener implements OnApplyWindowInsetsListener {
    public SplashInsetsListener() {
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        return SplashActivity.applyWindowInsets(view, windowInsetsCompat);
    }
}
