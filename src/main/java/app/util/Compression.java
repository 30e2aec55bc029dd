package app.util;

import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base64 text for binary data: whole files and byte arrays as one line (for data: URIs), and
 * streams that decode or encode on the fly. Compressing itself is left to the caller's
 * Deflater streams, which run inside these.
 */
public class Compression {

    /** Reads Base64 text from in and gives the bytes it stands for. */
    public static class InflatingStream extends Base64InputStream {
        public InflatingStream(InputStream in, int flags) {
            super(in, flags);
        }
    }

    /** Writes the bytes it is given to out as Base64 text; close() writes the last group. */
    public static class CompressingStream extends Base64OutputStream {
        public CompressingStream(OutputStream out, int flags) {
            super(out, flags);
        }

        public void flushBuffer() throws IOException {
            flush();
        }
    }

    /** The file's bytes as one Base64 line, or null when it cannot be read. */
    public static String encodeFileBase64(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            return encodeBase64(IoUtils.readStreamBytes(in));
        } catch (IOException e) {
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    public static String encodeBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
