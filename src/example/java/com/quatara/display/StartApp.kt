package com.quatara.display

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.system.exitProcess

/**
 * Starts the app as its user does, with Robolectric as the Android host: the launcher activity
 * (SplashActivity) runs, its 2.5 s pass, and each screen it leads to is started from its intent
 * and printed. Not a test: README.md gives the command.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(intent.component!!.className) as Class<Activity>
            val controller = Robolectric.buildActivity(screen, intent).create()
            // Android starts and resumes only an activity that did not finish in onCreate.
            if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
            println("== ${screen.simpleName}")
            print(controller.get().window.decorView)
            intent = shadowOf(app).nextStartedActivity
        }
    }

    /** Prints the page a WebView loaded and every text that shows. */
    private fun print(view: View) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is WebView -> println("web page: ${shadowOf(view).lastLoadedUrl}")
            is TextView -> if (view.text.isNotEmpty()) println(view.text)
            is ViewGroup -> for (i in 0 until view.childCount) print(view.getChildAt(i))
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
