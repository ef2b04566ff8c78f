/*
 * Reads an input stream to its end in 4096-byte chunks and decodes the collected bytes as text in
 * the named charset.
 */
package site.priravo.ksh.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kalang.annotation.Nonnull;

public class StreamUtil {

    public static @Nonnull String readToString(@Nonnull InputStream is, @Nonnull String charset) throws IOException {
        var bos = new ByteArrayOutputStream();
        var buffer = new byte[4096];
        while (true) {
            var rlen = is.read(buffer);
            // End of stream shows as -1; the stream is left open for the caller.
            if (rlen <= 0) {
                break;
            }
            bos.write(buffer, 0, rlen);
        }
        // An unknown charset name throws UnsupportedEncodingException, which is an IOException.
        return bos.toString(charset);
    }
}
