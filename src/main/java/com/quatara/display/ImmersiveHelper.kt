/*
 * Puts a window into fullscreen immersive mode and reports display sizes, choosing by SDK level
 * between the insets controller and the older system UI flags. On API 30+ the size helpers
 * subtract system bar and cutout insets. getCurrentModeSize prefers the physical Display.Mode and
 * falls back to those helpers. requestHighestDisplayMode scans the display's supported modes and,
 * when one has more pixels than the current mode, records its id as the window's preferred mode.
 * No state is kept between calls.
 */
package com.quatara.display

import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlin.math.abs

object ImmersiveHelper {

    /**
     * Set window flags for immersive fullscreen mode, using the insets
     * controller on API 30+ and system UI flags below.
     */
    fun enterImmersiveMode(window: Window) {
        // Added in both branches, so the display stays awake while the window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Lets content draw under the hidden bars instead of being inset by them.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            controller.hide(
                WindowInsetsCompat.Type.statusBars() or
                        WindowInsetsCompat.Type.navigationBars() or
                        WindowInsetsCompat.Type.systemBars()
            )
            // A swipe from the screen edge shows the bars briefly, and they hide again without the
            // app reapplying anything.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            // The LAYOUT_* flags lay content out as if the bars were hidden, so it does not jump
            // when they appear, and IMMERSIVE_STICKY hides them again after a swipe.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            )
        }
    }

    /**
     * Return display dimensions excluding status/nav bar insets.
     */
    fun getDisplayHeight(window: Window): Int {
        // Insets are read ignoring visibility, so the result is the same whether the bars are
        // shown or hidden. For example, a bounds height of 1080 with a 63 px top inset and a 0
        // bottom inset gives 1017. Below API 30, the full height from getRealMetrics is returned
        // with nothing subtracted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val wm = window.windowManager.currentWindowMetrics
            val insets = wm.windowInsets.getInsetsIgnoringVisibility(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
            )
            wm.bounds.height() - insets.top - insets.bottom
        } else {
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            window.windowManager.defaultDisplay.getRealMetrics(metrics)
            metrics.heightPixels
        }
    }

    fun getDisplayWidth(window: Window): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val wm = window.windowManager.currentWindowMetrics
            val insets = wm.windowInsets.getInsetsIgnoringVisibility(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
            )
            wm.bounds.width() - insets.left - insets.right
        } else {
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            window.windowManager.defaultDisplay.getRealMetrics(metrics)
            metrics.widthPixels
        }
    }

    /**
     * Return current display resolution from Display.Mode when available (API 23+),
     * falling back to window metrics.
     */
    fun getCurrentModeSize(window: Window): Pair<Int, Int> {
        // Display.Mode reports the panel's physical pixels, which can be larger than the window
        // metrics when the UI renders at a lower resolution. Any exception drops through to the
        // window-based pair.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val display = window.windowManager.defaultDisplay
                val mode = display?.mode
                if (mode != null) return Pair(mode.physicalWidth, mode.physicalHeight)
            } catch (e: Exception) {}
        }
        return Pair(getDisplayWidth(window), getDisplayHeight(window))
    }

    /**
     * Request the highest-resolution display mode available to this display.
     * Returns the selected resolution (width, height) in physical pixels, or null if unable.
     */
    fun requestHighestDisplayMode(window: Window): Pair<Int, Int>? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null
        try {
            val disp = window.windowManager.defaultDisplay ?: return null
            // Candidates are ranked by pixel count first. Among equal counts, the mode whose
            // refresh rate is closest to currentMode wins, because the negated difference is
            // largest at zero. For example, with current 60 Hz and 3840x2160 offered at 60 and 30
            // Hz, the 60 Hz mode is picked.
            val currentMode = disp.mode
            
            // Find mode with max resolution BUT preferring the current refresh rate if possible
            val best = disp.supportedModes.maxWithOrNull(
                compareBy<Display.Mode>(
                    { it.physicalWidth.toLong() * it.physicalHeight.toLong() },
                    { -abs(it.refreshRate - currentMode.refreshRate) }
                )
            ) ?: return null
            
            val bestPixels = best.physicalWidth.toLong() * best.physicalHeight.toLong()
            val currentPixels = currentMode.physicalWidth.toLong() * currentMode.physicalHeight.toLong()
            
            // Only a strictly larger resolution triggers a change. A current 1920x1080 (2,073,600
            // px) against a best of 3840x2160 (8,294,400 px) switches, but a same-size mode at
            // another refresh rate never does.
            if (best.modeId != currentMode.modeId && bestPixels > currentPixels) {
                val params = window.attributes
                params.preferredDisplayModeId = best.modeId
                // The attributes must be assigned back to the window for the new preferred mode id
                // to take effect.
                window.attributes = params
                return Pair(best.physicalWidth, best.physicalHeight)
            }
            return Pair(currentMode.physicalWidth, currentMode.physicalHeight)
        } catch (e: Exception) {
            // Any failure is logged and reported as null, the same result as an old SDK or a
            // missing display.
            Log.e("ImmersiveHelper", "requestHighestDisplayMode failed", e)
            return null
        }
    }
}
