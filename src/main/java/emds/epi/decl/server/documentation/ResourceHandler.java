package emds.epi.decl.server.documentation;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Receives a documentation resource: its type, length and name first, then its bytes.
 */
public interface ResourceHandler {

    void setContentType(String contentType);

    void setContentLength(int contentLength);

    void setFilename(String filename);

    OutputStream getOutputStream() throws IOException;
}
