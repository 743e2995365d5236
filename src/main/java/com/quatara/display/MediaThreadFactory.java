/*
 * Thread factory whose kind picks the creator: 0 gives a LocalMediaServer accept thread, 1 a
 * client thread, and any other value a MediaCache download thread.
 */
package com.quatara.display;

import java.util.concurrent.ThreadFactory;

public final class MediaThreadFactory implements ThreadFactory {
    public final int kind;

    public MediaThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable r) {
        return this.kind != 0 ? this.kind != 1 ? MediaCache.newDownloadThread(r) : LocalMediaServer.newClientThread(r) : LocalMediaServer.newAcceptThread(r);
    }
}
