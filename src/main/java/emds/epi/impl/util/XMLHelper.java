package emds.epi.impl.util;

import java.io.OutputStream;
import java.io.Writer;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML helpers of the server.
 */
public class XMLHelper {

    /**
     * Writes the node as XML text in the given encoding, indented when asked.
     */
    public static void writeNode(Writer writer, Node node, String encoding, boolean indent)
            throws TransformerException {
        writeNode(new StreamResult(writer), node, encoding, indent);
    }

    /**
     * Writes the node as XML bytes in the given encoding, indented when asked.
     */
    public static void writeNode(OutputStream out, Node node, String encoding, boolean indent)
            throws TransformerException {
        writeNode(new StreamResult(out), node, encoding, indent);
    }

    private static void writeNode(Result result, Node node, String encoding, boolean indent)
            throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
        transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
        transformer.transform(new DOMSource(node), result);
    }

    /**
     * @return a new namespace-aware document builder
     */
    public static DocumentBuilder getDocumentBuilder() {
        try {
            return getDocumentBuilder(true);
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param name the local name (or tag name) of the child, "*" for any
     * @return the first child element of the name, null when there is none
     */
    public static Element getFirstChildElement(Node parent, String name) {
        return nextElement(parent.getFirstChild(), name);
    }

    /**
     * @return the first child element of the qualified name, null when there is none
     */
    public static Element getFirstChildElement(Node parent, QName name) {
        for (Element child = nextElement(parent.getFirstChild(), name.getLocalPart()); child != null;
                child = nextElement(child.getNextSibling(), name.getLocalPart())) {
            if (name.getNamespaceURI().equals(child.getNamespaceURI() == null ? "" : child.getNamespaceURI())) {
                return child;
            }
        }
        return null;
    }

    /**
     * @return the next sibling element of the name ("*" for any), null when there is none
     */
    public static Element getNextSiblingElement(Element element, String name) {
        return nextElement(element.getNextSibling(), name);
    }

    private static Element nextElement(Node node, String name) {
        for (; node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (name.equals("*") || name.equals(localName(node)))) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String localName(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    public static DocumentBuilder getDocumentBuilder(boolean namespaceAware) throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        return factory.newDocumentBuilder();
    }

    public static Document newDocument() {
        return getDocumentBuilder().newDocument();
    }

    /**
     * Writes the node as UTF-8 XML text, not indented.
     */
    public static void writeNode(OutputStream out, Node node) throws TransformerException {
        writeNode(out, node, "UTF-8", false);
    }

    /**
     * Appends an element of the namespace (empty for none) with the text to the parent.
     */
    public static Element createChildElementAndContentNS(Document document, Element parent, String namespace, String name,
            String text) {
        Element child = document.createElementNS(namespace == null || namespace.length() == 0 ? null : namespace, name);
        child.setTextContent(text);
        parent.appendChild(child);
        return child;
    }

    /**
     * @return the text of the element and its descendants
     */
    public static String getTextContent(Element element) {
        return element.getTextContent();
    }
}
