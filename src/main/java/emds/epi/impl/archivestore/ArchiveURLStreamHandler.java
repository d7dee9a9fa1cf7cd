/*
 * Keeps named byte buffers in memory and opens URL connections that read them by resource name.
 * Names ending in "/" act as directories: when one is read, the names of its direct children are
 * returned, one per line.
 */
package emds.epi.impl.archivestore;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ArchiveURLStreamHandler extends URLStreamHandler {
    private Map<String,ByteBuffer> content = new HashMap<String, ByteBuffer>();
    
    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return new ArchiveURLConnection(url,this);
    }
    
    public boolean contains(String fileName) {
        return this.content.containsKey(fileName);
    }
    
    /**
     * Tests for a direct child, e.g. with path "a/": "a/b.class" and "a/c/" match, while "a/c/d"
     * and "a/" itself do not.
     */
    private boolean isElementOfPath(String path,String ressource) {
        if (!ressource.startsWith(path)) return false;

        
        String resultPath = ressource.substring(path.length());
        
        if (resultPath.endsWith("/")) resultPath = resultPath.substring(0,resultPath.length()-1);
        
        if (resultPath.contains("/")) return false;
        
        if (resultPath.length() == 0) return false;
        
        
        return true;
    }
    
    private ByteBuffer convertDirectoryToByteBuffer(String path) {
        // "a" is treated as "a/", and a listing is produced only if that directory name was itself
        // stored.
        if (!path.endsWith("/")) path = path + "/";
        
        if (!this.content.containsKey(path)) {
            return null;
        }
        
        StringBuffer buf = new StringBuffer();
        for (String ressource : this.content.keySet()) {
            if (this.isElementOfPath(path, ressource)) {
                buf.append(ressource);
                buf.append("\n");
            }
        }

        // Each full child name is followed by a newline; order follows the HashMap and the bytes
        // use the platform default charset.
        return ByteBuffer.wrap(buf.toString().getBytes());
    }
    
    /**
     * Exact lookup with no directory listing fallback.
     */
    public ByteBuffer getPlain(String filename) {
        return this.content.get(filename);
    }
    
    /**
     * An exact entry wins; otherwise the name is tried as a directory, giving null when neither
     * exists.
     */
    public ByteBuffer get(String filename) {
        ByteBuffer result = this.content.get(filename);
        if (result != null) return result;
        
        return convertDirectoryToByteBuffer(filename);
        
    }
    
    public void put(String filename,ByteBuffer bytes) {
        this.content.put(filename, bytes);
    }
    
    public Collection<String> getElements() {
        // Returns the map's live key view, so later puts show up in it.
        return this.content.keySet();
    }

}
