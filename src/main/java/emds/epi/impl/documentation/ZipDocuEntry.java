/*
 * Holds one documentation file as a byte array and writes it into the parent container's shared
 * ZipOutputStream when the stream from getOutputStream is closed.
 */
package emds.epi.impl.documentation;

import emds.epi.decl.server.documentation.DocuContainer;
import emds.epi.decl.server.documentation.DocuEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipDocuEntry implements DocuEntry {

    private String name;

    private ZipDocuContainer parent;

    /**
     * Null until an output stream is closed, unless data was passed to the constructor.
     */
    private byte[] data;

    public ZipDocuEntry(ZipDocuContainer parent, String name) {
        this.name = name;
        this.parent = parent;
    }

    public ZipDocuEntry(ZipDocuContainer parent, String name, byte[] data) {
        this.name = name;
        this.parent = parent;
        this.data = data;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // On close the buffered bytes are kept and written as an entry of the zip stream.
        OutputStream out = new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
                super.close();
                // data is set before the zip write, so getLength and getInputStream show the new
                // bytes.
                data = toByteArray();

                ZipOutputStream zipOut = parent.getZipOutput();

                // The entry path is a fixed prefix plus the entry name, e.g. top.html becomes
                // DocumentationService/top.html. A second entry with the same path makes
                // ZipOutputStream throw a ZipException.
                zipOut.putNextEntry(new ZipEntry("DocumentationService/" + name));
                zipOut.write(data);
                zipOut.closeEntry();
            }
        };

        return out;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DocuContainer getParent() {
        return parent;
    }

    @Override
    public long getLength() {
        // An entry with no bytes yet reports length 0.
        return data != null ? data.length : 0;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // An entry with no bytes yet returns null here, not an empty stream.
        if (data == null) {
            return null;
        }

        return new ByteArrayInputStream(data);
    }
}
