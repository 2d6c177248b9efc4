/*
 * Wraps the video cache folder and creates it, with any missing parents, at construction.
 */
package com.cmcm.picks.internal.vastvideo.cache;

import java.io.File;

/** The folder that holds the cached video files. */
public class DiskCache {
    private final File directory;

    public DiskCache(File directory) {
        this.directory = directory;
        // The result is ignored, so a folder that already exists is fine.
        directory.mkdirs();
    }

    public File getDirectory() {
        return directory;
    }
}
