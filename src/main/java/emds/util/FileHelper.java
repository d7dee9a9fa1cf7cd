package emds.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * File utilities.
 */
public class FileHelper {

    /**
     * Writes the text in the charset and closes the stream.
     */
    public static void writeTextContent(OutputStream out, String text, String charset) throws IOException {
        try {
            out.write(text.getBytes(charset));
        } finally {
            out.close();
        }
    }
}
