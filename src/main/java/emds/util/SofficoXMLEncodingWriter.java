package emds.util;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * Writes XML text to a stream writer; a character its encoding cannot represent is written as a
 * character reference (a surrogate pair is passed on as it is).
 */
public class SofficoXMLEncodingWriter extends FilterWriter {

	private final CharsetEncoder encoder;

	public SofficoXMLEncodingWriter(OutputStreamWriter out) {
		super(out);
		encoder = Charset.forName(out.getEncoding()).newEncoder();
	}

	@Override
	public void write(int c) throws IOException {
		if (Character.isSurrogate((char) c) || encoder.canEncode((char) c)) {
			out.write(c);
		} else {
			out.write("&#" + c + ";");
		}
	}

	@Override
	public void write(char[] buffer, int offset, int length) throws IOException {
		for (int i = offset; i < offset + length; i++) {
			write(buffer[i]);
		}
	}

	@Override
	public void write(String text, int offset, int length) throws IOException {
		for (int i = offset; i < offset + length; i++) {
			write(text.charAt(i));
		}
	}
}
