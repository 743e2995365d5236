/*
 * Static helpers for the kiosk notification channel, a FileSystemException factory, a one-level
 * file tree walk that rethrows checked exceptions unchecked, and two empty methods.
 */
package com.quatara.display;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.nio.file.FileSystemException;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

public abstract class ChannelUtils {
    public static void noOp() {}

    public static Notification.Builder newNotificationBuilder(Context context) {
        // This uses the same channel id as createChannel, so notifications built here post to the
        // channel defined below.
        return new Notification.Builder(context, "quatara_kiosk_channel");
    }

    public static NotificationChannel createChannel() {
        // IMPORTANCE_LOW lets the channel's notifications show without sound.
        return new NotificationChannel("quatara_kiosk_channel", "Northwind Player", NotificationManager.IMPORTANCE_LOW);
    }

    public static FileSystemException newFileSystemException(String message) {
        return new FileSystemException(message);
    }

    public static void ignore() {}

    public static void disableBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    // Walks the tree one level deep; I/O errors escape unchecked.
    public static void walkFileTree(Path path, Set options, FileVisitor visitor) {
        try {
            Files.walkFileTree(path, options, 1, visitor);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to T is erased at runtime, so the original throwable, checked or not, propagates
     * without wrapping. The RuntimeException return type only lets callers write throw
     * rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
