/*
 * Stream helpers. copy moves every byte from one stream to another in fixed chunks. closeStream
 * lets finally blocks close streams without a nested try, logging a failure instead of throwing
 * it.
 */
package com.draveno.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    private static final String TAG = "com.foobar.util.FileUtils";

    /**
     * Bytes read per call in copy; a different size changes only how many read and write calls are
     * made, not the result.
     */
    private static final int COPY_BUFFER_SIZE = 4096;

    /**
     * Closes the stream, ignoring null and any IOException, so it is safe in finally blocks.
     */
    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                DebugUtils.logWarning(TAG, "Could not close stream: " + e.getMessage());
            }
        }
    }

    /**
     * Copies every byte until end of stream. Neither stream is flushed or closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        int read;
        // read returns -1 only at end of stream, and the last chunk is usually partial, so only
        // the bytes read are written: 10000 bytes go out as 4096, 4096 and 1808.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
