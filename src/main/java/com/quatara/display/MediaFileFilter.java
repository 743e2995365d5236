package com.quatara.display;

import java.io.File;
import java.io.FileFilter;

public final class MediaFileFilter implements FileFilter {
    public final int kind;

    public MediaFileFilter(int i) {
        this.kind = i;
    }

    @Override
    // java.io.FileFilter
    public final boolean accept(File file) {
        // Kind 0 uses acceptFile0, and any other kind, not only 1, uses acceptFile1.
        int i = this.kind;
        return i == 0 ? MediaCache.acceptFile0(file) : MediaCache.acceptFile1(file);
    }
}
