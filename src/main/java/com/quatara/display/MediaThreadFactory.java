package com.quatara.display;

import java.util.concurrent.ThreadFactory;

public final class MediaThreadFactory implements ThreadFactory {
    public final int kind;

    public MediaThreadFactory(int i) {
        this.kind = i;
    }

    @Override
    // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable r) {
        // Kinds 0 and 1 use LocalMediaServer factories, and every other value uses MediaCache.
        int i = this.kind;
        return i != 0 ? i != 1 ? MediaCache.newThread(r) : LocalMediaServer.newThread1(r) : LocalMediaServer.newThread0(r);
    }
}
