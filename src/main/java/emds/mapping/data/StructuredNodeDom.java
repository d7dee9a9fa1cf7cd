package emds.mapping.data;

import org.w3c.dom.Element;

/**
 * A node of structured data that is a DOM element.
 */
public class StructuredNodeDom implements StructuredNode {

    private final Element element;

    public StructuredNodeDom(Element element) {
        this.element = element;
    }

    public Element getElement() {
        return element;
    }
}
