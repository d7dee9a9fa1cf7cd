package emds.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * File utilities.
 */
public class FileHelper {

	/**
	 * @return the name with each character other than letters, digits, '.', '-' and '_' replaced by '_'
	 */
	public static String normalizeName(String name) {
		return name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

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
