/*
 * copy moves every byte from input to output in 16 KB chunks until end of stream and leaves both
 * streams open. closeQuietly closes a possibly null stream and swallows any IOException.
 */
package se.lanteno.dynapp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IO {

    private static final int ENOUGH = 1024 * 16;

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] bytes = new byte[ENOUGH];
        int read = 0;
        while (true) {
            read = in.read(bytes, 0, bytes.length);
            if (read == -1) break;
            out.write(bytes, 0, read);
        }
    }
    
    public static void closeQuietly(InputStream in) {
        try {
            if (in != null) in.close();
        } catch (IOException e) {
            /* ignore */
        }
    }

    public static void closeQuietly(OutputStream out) {
        try {
            if (out != null) out.close();
        } catch (IOException e) {
            /* ignore */
        }
    }
}
