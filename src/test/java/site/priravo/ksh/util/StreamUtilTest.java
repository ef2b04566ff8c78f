/*
 * Checks that readToString decodes a whole stream in the named charset. The multibyte text is
 * repeated until it is longer than 4096 bytes and is read back in both UTF-8 and UTF-16LE.
 */
package site.priravo.ksh.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class StreamUtilTest {

    @Test
    void readsWholeStreamInCharset() throws Exception {
        var text = "grüße, 世界 ✓\n".repeat(400);
        var bytes = text.getBytes(StandardCharsets.UTF_8);
        assertTrue(bytes.length > 4096);
        assertEquals(text, StreamUtil.readToString(new ByteArrayInputStream(bytes), "UTF-8"));

        var utf16 = text.getBytes(StandardCharsets.UTF_16LE);
        assertEquals(text, StreamUtil.readToString(new ByteArrayInputStream(utf16), "UTF-16LE"));
    }
}
