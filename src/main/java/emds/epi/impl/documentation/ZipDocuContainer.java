/*
 * Keeps documentation as a tree of named containers in memory that all share one ZipOutputStream.
 * Each container maps file names to ZipDocuEntry objects and names to child containers; the
 * entries write themselves to the shared zip when their output stream is closed. exportTo copies
 * the whole tree into another DocuContainer.
 */
package emds.epi.impl.documentation;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.documentation.DocuContainer;
import emds.epi.decl.server.documentation.DocuEntry;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipOutputStream;

public class ZipDocuContainer implements DocuContainer {

    private ZipDocuContainer parent;

    private ZipOutputStream zipOutput;

    private String name;

    /**
     * Creating an entry again under the same file name replaces the earlier one in this map.
     */
    private Map<String, DocuEntry> entryMap = new HashMap<String, DocuEntry>();

    private Map<String, DocuContainer> containerMap = new HashMap<String, DocuContainer>();

    public ZipDocuContainer(String name, ZipDocuContainer parent, ZipOutputStream zipOutput) {
        this.name = name;
        this.parent = parent;
        this.zipOutput = zipOutput;
    }

    @Override
    public DocuContainer getContainer(String fileName) throws EpiBaseException {
        // Child containers are created on first request and cached, so repeated calls with the
        // same name return the same instance.
        if (!containerMap.containsKey(fileName)) {
            containerMap.put(fileName, new ZipDocuContainer(fileName, this, zipOutput));
        }

        return containerMap.get(fileName);
    }

    public ZipOutputStream getZipOutput() {
        return zipOutput;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFullName() {
        if (parent != null) {
            // Names are joined with slashes up to the root, e.g. root "docs" with child "img"
            // gives "docs/img".
            return parent.getFullName() + "/" + getName();
        }

        return getName();
    }

    @Override
    public DocuContainer getParent() throws EpiBaseException {
        return parent;
    }

    @Override
    public DocuEntry createDocuEntry(String fileName) {
        entryMap.put(fileName, new ZipDocuEntry(this, fileName));
        return entryMap.get(fileName);
    }

    @Override
    public DocuEntry getEntry(String entryName) throws EpiBaseException {
        return entryMap.get(entryName);
    }

    @Override
    public void removeAll() throws EpiBaseException {
        // Only this container's entries are dropped; child containers stay, and bytes already
        // written to the zip are not affected.
        entryMap.clear();
    }

    @Override
    public Iterator<DocuEntry> getEntries() throws EpiBaseException {
        return entryMap.values().iterator();
    }

    /**
     * Loads existing bytes as entries without writing anything to the zip; a null map leaves the
     * container unchanged.
     */
    public void initFromContainer(Map<String, byte[]> content) throws IOException {
        if (content == null) {
            return;
        }

        for (Map.Entry<String, byte[]> entry : content.entrySet()) {
            entryMap.put(entry.getKey(), new ZipDocuEntry(this, entry.getKey(), entry.getValue()));
        }
    }

    public void exportTo(DocuContainer container) throws IOException, EpiBaseException {
        // Each entry is copied by reading its bytes and writing them through a new entry of the
        // target container; then each child container is exported into the target's child of the
        // same name.
        for (DocuEntry entry : entryMap.values()) {
            DocuEntry newEntry = container.createDocuEntry(entry.getName());

            InputStream in = entry.getInputStream();
            OutputStream out = newEntry.getOutputStream();

            StreamHelper.copyToStream(in, out);

            in.close();
            out.close();
        }

        for (DocuContainer entry : containerMap.values()) {
            DocuContainer child = container.getContainer(entry.getName());
            ((ZipDocuContainer)entry).exportTo(child);
        }
    }
}
