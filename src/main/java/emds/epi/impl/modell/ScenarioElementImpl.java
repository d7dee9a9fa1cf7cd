package emds.epi.impl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An element read from a scenario archive: the attributes of its {@code <element>} in the
 * descriptor are its data, and the attribute {@code file} names an archive file with its content.
 */
public abstract class ScenarioElementImpl<T extends ScenarioElement> implements ScenarioElement {

    private final String processScenarioID;
    private final Element definition;
    private final long id;

    protected ScenarioElementImpl(String processScenarioID, Element definition) {
        this.processScenarioID = processScenarioID;
        this.definition = definition;
        this.id = Long.parseLong(definition.getAttribute("id"));
    }

    /**
     * @return the attribute's value, null when the element has no such attribute
     */
    protected String attribute(String name) {
        return definition.hasAttribute(name) ? definition.getAttribute(name) : null;
    }

    /**
     * @return the child elements of the definition with the tag, in their order
     */
    protected List<Element> children(String tag) {
        return children(definition, tag);
    }

    static List<Element> children(Element parent, String tag) {
        List<Element> children = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && ((Element) node).getTagName().equals(tag)) {
                children.add((Element) node);
            }
        }
        return children;
    }

    protected boolean flag(String name) {
        return Boolean.parseBoolean(definition.getAttribute(name));
    }

    /**
     * @return the content of the archive file the attribute names
     * @throws ConfigurationException when the attribute or the file is missing
     */
    protected static byte[] file(Element definition, String attribute, ZipContainer archive) throws ConfigurationException {
        byte[] content = archive.getContent(definition.getAttribute(attribute));
        if (content == null) {
            throw new ConfigurationException("Element " + definition.getAttribute("name") + " names no file of the archive in "
                    + attribute + "=\"" + definition.getAttribute(attribute) + "\"");
        }
        return content;
    }

    public String getType() {
        return definition.getAttribute("type");
    }

    public long getID() {
        return id;
    }

    public String getName() {
        return attribute("name");
    }

    public String getDescription() {
        return attribute("description");
    }

    public String getProcessScenarioID() {
        return processScenarioID;
    }

    public Reference<T> getReference() {
        return new Reference<T>(processScenarioID, getType(), id, getName());
    }
}
