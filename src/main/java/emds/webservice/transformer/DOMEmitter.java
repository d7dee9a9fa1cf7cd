package emds.webservice.transformer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes a DOM document element by element, each element in the emitter's namespace and prefix.
 */
public class DOMEmitter {

    private final String namespace;
    private final String prefix;
    private final Document document;
    private Node current;

    public DOMEmitter(String namespace, String prefix) throws ParserConfigurationException {
        this.namespace = namespace;
        this.prefix = prefix;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        document = factory.newDocumentBuilder().newDocument();
        current = document;
    }

    /**
     * Opens an element inside the current one; it stays current until it is closed.
     */
    public void createElement(String name) {
        Element element = document.createElementNS(namespace, prefix + ":" + name);
        current.appendChild(element);
        current = element;
    }

    public void addText(String text) {
        current.appendChild(document.createTextNode(text));
    }

    public void closeElement() {
        current = current.getParentNode();
    }

    public Document getDocument() {
        return document;
    }
}
