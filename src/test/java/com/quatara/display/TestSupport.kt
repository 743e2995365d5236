package com.quatara.display

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

val app: Application get() = RuntimeEnvironment.getApplication()

fun prefs(): SharedPreferences = app.getSharedPreferences("quatara_prefs", Context.MODE_PRIVATE)

fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

fun Intent.className(): String? = component?.className

/** Asserts that the next started screen is [screen], in a fresh task. */
fun assertStartedInFreshTask(screen: Class<*>) {
    val intent = nextStarted()!!
    assertEquals(screen.name, intent.className())
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)
}

/** From here on only actions made resolvable by [resolvable] start; others throw. */
fun checkActivities() = shadowOf(app).checkActivities(true)

fun resolvable(action: String) = shadowOf(app.packageManager).addResolveInfoForIntent(Intent(action),
    ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = action } })

/** The folder MediaCache serves from: the first test to initialise it in this JVM chose it. */
fun mediaCacheDir(): File {
    MediaCache.init(app)
    return MediaCache::class.java.getDeclaredField("cacheDir").apply { isAccessible = true }.get(null) as File
}
