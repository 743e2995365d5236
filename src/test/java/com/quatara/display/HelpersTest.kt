/*
 * Checks the static helpers the activities and the kiosk service rely on. ImmersiveHelper is
 * checked for its window flags, display sizes and display-mode choice, and ChannelUtils for its
 * notification channel, its builder and its one-level file walk. A Robolectric qualifier fixes the
 * display, so the sizes are known in advance. A temporary folder gives the file walk a tree of
 * known shape.
 */
package com.quatara.display

import android.app.NotificationManager
import android.view.Display
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplayManager
import java.nio.file.FileVisitResult
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * mdpi makes one dp one pixel, so the 1280x720 dp qualifier gives a 1280x720 pixel display.
     */
    @Test
    @Config(qualifiers = "w1280dp-h720dp-mdpi")
    fun immersiveFullScreenSizesAndHighestMode() {
        val window = Robolectric.buildActivity(SplashActivity::class.java).setup().get().window
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            WindowCompat.getInsetsController(window, window.decorView).systemBarsBehavior)
        assertEquals(1280, ImmersiveHelper.getDisplayWidth(window))
        assertEquals(720, ImmersiveHelper.getDisplayHeight(window))
        assertEquals(Pair(1280, 720), ImmersiveHelper.getCurrentModeSize(window))

        // Two 3840x2160 modes differ only in refresh rate, and the expected id 3 shows that at
        // equal size the 60 Hz mode is chosen over the 30 Hz one.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
            Display.Mode(1, 1280, 720, 60f), Display.Mode(2, 3840, 2160, 30f), Display.Mode(3, 3840, 2160, 60f))
        assertEquals(Pair(3840, 2160), ImmersiveHelper.requestHighestDisplayMode(window))
        assertEquals(3, window.attributes.preferredDisplayModeId)
    }

    @Test
    fun kioskChannelAndBuilder() {
        val channel = ChannelUtils.createChannel()
        assertEquals("quatara_kiosk_channel", channel.id)
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
        ChannelUtils.disableBadge(channel)
        assertFalse(channel.canShowBadge())
        // The builder is tied to the kiosk channel, so a notification built from it carries that
        // channel id.
        val notification = ChannelUtils.newNotificationBuilder(app).setSmallIcon(R.drawable.ic_notification).build()
        assertEquals(channel.id, notification.channelId)
    }

    @Test
    fun walksOneLevelAndLetsIoErrorsEscape() {
        // The tree has files at both levels and a folder two levels down, so a walk that went
        // deeper would also report a.mp4.
        folder.newFolder("clips", "deep")
        folder.newFile("clips/a.mp4")
        folder.newFile("b.png")
        val seen = mutableListOf<String>()
        val visitor = object : SimpleFileVisitor<Path>() {
            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                seen += file.fileName.toString()
                return FileVisitResult.CONTINUE
            }
        }
        ChannelUtils.walkFileTree(folder.root.toPath(), emptySet<Any>(), visitor)
        // Only the root's direct entries are visited: the clips folder itself reaches visitFile,
        // while a.mp4 inside it does not.
        assertEquals(listOf("b.png", "clips"), seen.sorted())

        // A start path that does not exist makes the walk throw NoSuchFileException to its caller.
        assertThrows(NoSuchFileException::class.java) {
            ChannelUtils.walkFileTree(folder.root.toPath().resolve("missing"), emptySet<Any>(), visitor)
        }
    }
}
