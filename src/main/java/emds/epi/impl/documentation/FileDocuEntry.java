package emds.epi.impl.documentation;

import emds.epi.decl.server.documentation.DocuContainer;
import emds.epi.decl.server.documentation.DocuEntry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileDocuEntry implements DocuEntry {

    private File file;
    private String name;
    private FileDocuContainer parent;

    /**
     * create a new file documentation entry from the parent container and the given
     * file.
     *
     * @param parent the parent container
     * @param name the name of the entry
     * @param file the file corresponding to the entry
     */
    public FileDocuEntry(FileDocuContainer parent, String name, File file) {
        this.file = file;
        this.name = name;
        this.parent = parent;
    }

    public OutputStream getOutputStream() throws FileNotFoundException {
        // Creates or truncates the file, and the parent directory must already exist. Output is
        // buffered, so the caller must close the stream to get everything on disk.
        return new BufferedOutputStream(new FileOutputStream(file));
    }

    public String getName() {
        return name;
    }

    public long getLength() {
        // File.length gives 0 for a file that does not exist.
        return file.length();
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public DocuContainer getParent() {
        return parent;
    }
}
