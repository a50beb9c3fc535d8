/*
 * Opens the file in append mode under a buffer, so new bytes go after what the file already holds;
 * to write from the start the file must be deleted first, as cancelling in DownloadInterceptor
 * does.
 */
package com.lorrelix.apkmanager.downloader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * A buffered stream that appends to the file, so a download resumes after the bytes it has.
 */
public class SuperFileBufferedOutputStream extends BufferedOutputStream {
    public SuperFileBufferedOutputStream(File file) throws FileNotFoundException {
        super(new FileOutputStream(file, true));
    }
}
