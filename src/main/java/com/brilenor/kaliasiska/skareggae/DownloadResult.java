package com.brilenor.kaliasiska.skareggae;

import java.io.File;

/**
 * The local file an audio item was fetched to.
 */
public class DownloadResult {
    public final File file;

    public DownloadResult(File file) {
        this.file = file;
    }
}
