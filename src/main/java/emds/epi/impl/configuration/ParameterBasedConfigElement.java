/*
 * Wraps one DOM element as a ConfigurationElement. Lookup by tag name covers direct children only,
 * and each child found is returned in a new wrapper.
 */
package emds.epi.impl.configuration;

import emds.epi.decl.server.baseservices.ConfigurationElement;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A configuration element read from a DOM element of a configuration file.
 */
public class ParameterBasedConfigElement implements ConfigurationElement {

    private final Element element;

    public ParameterBasedConfigElement(Element element) {
        this.element = element;
    }

    public String getName() {
        return element.getTagName();
    }

    public String getAttribute(String name) {
        return element.getAttribute(name);
    }

    public String getAttribute(String name, String defaultValue) {
        // DOM getAttribute returns an empty string for a missing attribute, so hasAttribute
        // decides when the default applies.
        return element.hasAttribute(name) ? element.getAttribute(name) : defaultValue;
    }

    public boolean hasAttribute(String name) {
        return element.hasAttribute(name);
    }

    public ConfigurationElement getChild(String name) {
        // Scans direct children in document order and returns the first element with the tag; text
        // nodes and deeper descendants are skipped.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && ((Element) node).getTagName().equals(name)) {
                return new ParameterBasedConfigElement((Element) node);
            }
        }
        return null;
    }

    public List<ConfigurationElement> getChildElements(String name) {
        List<ConfigurationElement> children = new ArrayList<ConfigurationElement>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && ((Element) node).getTagName().equals(name)) {
                children.add(new ParameterBasedConfigElement((Element) node));
            }
        }
        return children;
    }

    public String getContent() {
        // Joins the text of the element and all its descendants, then trims it.
        return element.getTextContent().trim();
    }

    public String getChildContent(String name) {
        ConfigurationElement child = getChild(name);
        // Null when no child has the tag; otherwise the trimmed text of the first such child.
        return child == null ? null : child.getContent();
    }
}
