/*
 * Serves a resource either from a fixed buffer or by name from an ArchiveURLStreamHandler, looking
 * the bytes up each time length or stream is requested.
 */
package emds.epi.impl.archivestore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;

public class ArchiveURLConnection extends URLConnection {
    private ByteBuffer buffer = null;
    private String resourceName;
    private ArchiveURLStreamHandler handler;
    
    public ArchiveURLConnection(URL url,ArchiveURLStreamHandler handler) {
        super(url);
        this.handler = handler;
        // The resource name is the text after the first "!/", e.g. "lib.jar!/a/B.class" gives
        // "a/B.class"; without "!/", indexOf returns -1 and only the first character is dropped.
        int indexLast = url.getPath().indexOf("!/");
        this.resourceName = url.getPath().substring(indexLast+2);
    }
    
    public ArchiveURLConnection(URL url,ByteBuffer buffer) {
        super(url);
        this.buffer = buffer;
    }

    @Override
    public void connect() throws IOException {
        // Connecting only sets the flag; the bytes are fetched when they are read.
        if (this.connected) return;
        this.connected = true;
    }
    
    @Override
    public String getContentType() {
        return null;
    }
    
    @Override
    public int getContentLength() {
        // Returns -1 when the handler has no file or directory under that name.
        ByteBuffer result = this.handler != null ? this.handler.get(this.resourceName) : this.buffer;
        return result == null ? -1 : result.limit();
    }
    
    @Override
    public InputStream getInputStream() throws IOException {
        connect();
        ByteBuffer result = this.buffer;
        if (this.handler != null) {
            result = this.handler.get(this.resourceName);
        }
        if (result == null) throw new IOException("Failed to open resource for: "+super.getURL().toExternalForm());
        // Reads the backing array from index 0 to the limit, ignoring the buffer's position, so
        // the buffer must be array-backed.
        return new ByteArrayInputStream(result.array(),0,result.limit());
    }
    


}
