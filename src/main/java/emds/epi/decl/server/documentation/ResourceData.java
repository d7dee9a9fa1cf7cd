/*
 * Immutable holder of one documentation resource in memory, with its content type, file name,
 * length and bytes, the same items a ResourceHandler receives.
 */
package emds.epi.decl.server.documentation;

/**
 * A documentation resource held in memory.
 */
public class ResourceData {

    private final String contentType;
    private final String fileName;
    /**
     * Given separately from the array, and the constructor does not check it against data.length.
     */
    private final int length;
    private final byte[] data;

    public ResourceData(String contentType, String fileName, int length, byte[] data) {
        this.contentType = contentType;
        this.fileName = fileName;
        this.length = length;
        this.data = data;
    }

    public String getContentType() {
        return contentType;
    }

    public String getFileName() {
        return fileName;
    }

    public int getLength() {
        return length;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getData() {
        return data;
    }
}
