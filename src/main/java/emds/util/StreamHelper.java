package emds.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream utilities.
 */
public class StreamHelper {

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readContent(InputStream in) throws IOException {
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    /**
     * Copies the stream to its end into the other; neither is closed.
     */
    public static void copyToStream(InputStream in, OutputStream out) throws IOException {
        in.transferTo(out);
    }

    /**
     * Reads the stream to its end as text of the charset and closes it.
     */
    public static String readTextContent(InputStream in, String charset) throws IOException {
        return new String(readContent(in), charset);
    }
}
