package emds.util;

import java.io.IOException;
import java.io.InputStream;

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
}
