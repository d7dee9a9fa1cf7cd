/*
 * Describes a documentation file of a scenario and the elements it documents. The file's bytes are
 * read from the archive at construction. Links are rebuilt from the link children on each call,
 * and each one is reported as a reference of the element.
 */
package emds.epi.impl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.MediaElement;
import emds.epi.decl.modell.MediaLink;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * {@code <element type="MediaElement" file=".."><link type=".." id="n" role=".."/></element>}: the
 * file is the document, each link names an element it documents.
 */
public class MediaElementImpl extends ScenarioElementImpl<MediaElement> implements MediaElement {

    private final byte[] content;

    public MediaElementImpl(String processScenarioID, Element definition, ZipContainer archive) throws ConfigurationException {
        super(processScenarioID, definition);
        // The bytes are read once, when the object is created.
        content = file(definition, "file", archive);
    }

    public byte[] getContent() {
        return content;
    }

    /**
     * For example, <link type="Channel" id="3" role="x"/> becomes a link to Channel 3 in this
     * scenario, with role x.
     */
    public List<MediaLink> getMediaLinks() {
        List<MediaLink> links = new ArrayList<MediaLink>();
        for (Element link : children("link")) {
            links.add(new MediaLink(new Reference<ScenarioElement>(getProcessScenarioID(), link.getAttribute("type"),
                    Long.parseLong(link.getAttribute("id"))), link.getAttribute("role")));
        }
        return links;
    }

    /**
     * Every link is reported, including duplicates.
     */
    public void getReferenceElements(ProcessScenario scenario, List<Reference<?>> references) {
        for (MediaLink link : getMediaLinks()) {
            references.add(link.getScenarioElement());
        }
    }
}
