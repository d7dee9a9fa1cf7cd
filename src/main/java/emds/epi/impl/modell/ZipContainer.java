package emds.epi.impl.modell;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The files of a zip archive held in memory, by entry name.
 */
public class ZipContainer {

    private final Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();

    /**
     * Reads every file of the archive; folders are passed over.
     */
    public void initialize(InputStream archive) throws IOException {
        ZipInputStream zip = new ZipInputStream(archive);
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            if (!entry.isDirectory()) {
                entries.put(entry.getName(), zip.readAllBytes());
            }
        }
    }

    /**
     * @return the file's bytes, null when the archive has no such file
     */
    public byte[] getContent(String name) {
        return entries.get(name);
    }

    /**
     * @return the files under the folder by their names within it, empty when there are none
     */
    public Map<String, byte[]> getFolder(String folder) {
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            if (entry.getKey().startsWith(folder + "/")) {
                files.put(entry.getKey().substring(folder.length() + 1), entry.getValue());
            }
        }
        return files;
    }
}
