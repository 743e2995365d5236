package com.quatara.display;

import java.io.File;
import java.io.FileFilter;

public final class MediaFileFilter implements FileFilter {
    public final int kind;

    public MediaFileFilter(int kind) {
        this.kind = kind;
    }

    @Override
    // java.io.FileFilter
    public final boolean accept(File file) {
        // Kind 0 accepts cached files, and any other kind, not only 1, accepts partial downloads.
        return this.kind == 0 ? MediaCache.isCachedFile(file) : MediaCache.isPartialFile(file);
    }
}
