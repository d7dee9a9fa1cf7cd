package emds.epi.decl.server.documentation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file of the documentation; what is written to its output stream is stored when the stream is
 * closed.
 */
public interface DocuEntry {

    OutputStream getOutputStream() throws IOException;

    String getName();

    DocuContainer getParent();

    long getLength();

    InputStream getInputStream() throws IOException;
}
