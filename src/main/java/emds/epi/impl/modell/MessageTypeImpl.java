/*
 * Reads a message type's root name, type name and import flags from its definition element. When
 * the definition contains a node tree, it is converted into RootElementDef objects, with nesting
 * preserved.
 */
package emds.epi.impl.modell;

import emds.epi.decl.modell.MessageType;

import emds.epi.decl.modell.ProcessScenario;
import emds.mapping.type.RootElementDef;

import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * {@code <element type="MessageType" rootName="{namespace}local" typeName=".."
 * typeImported="true|false" elementImported="true|false"/>}; a type not taken from a schema holds its
 * tree: {@code <node name=".." namespace=".." typeName=".." cardinality=".." description=".."
 * attribute="true|false">} with its attributes and child elements as nested nodes.
 */
public class MessageTypeImpl extends ScenarioElementImpl<MessageType> implements MessageType {

    public MessageTypeImpl(String processScenarioID, Element definition) {
        super(processScenarioID, definition);
    }

    public QName getMessageTypeRootName() {
        // QName.valueOf parses "{namespace}local". Text without braces gives a name with no
        // namespace.
        return QName.valueOf(attribute("rootName"));
    }

    public String getMessageTypeTypeName() {
        return attribute("typeName");
    }

    public boolean isTypeImported() {
        return flag("typeImported");
    }

    public boolean isElementImported() {
        return flag("elementImported");
    }

    /**
     * Only the first node child is used as the root. With no node children the tree is null.
     */
    public RootElementDef getContentTree(ProcessScenario scenario) {
        List<Element> roots = children("node");
        return roots.isEmpty() ? null : node(roots.get(0));
    }

    /**
     * The first argument is the negation of the attribute flag, so attribute="true" gives false
     * and a missing flag gives true. Missing attributes arrive as empty strings.
     */
    private static RootElementDef node(Element definition) {
        RootElementDef node = new RootElementDef(!Boolean.parseBoolean(definition.getAttribute("attribute")),
                definition.getAttribute("name"), definition.getAttribute("namespace"), definition.getAttribute("typeName"),
                definition.getAttribute("cardinality"), definition.getAttribute("description"));
        // Recursion follows the node nesting, so a child's subtree is complete before it is added
        // to its parent.
        for (Element child : children(definition, "node")) {
            node.getChildren().add(node(child));
        }
        return node;
    }
}
