package emds.epi.impl.message.module;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.util.XMLHelper;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Makes messages of parts of a document: each element (or document) becomes a transient message
 * of the message store, typed by its element's qualified name.
 */
public class MessageSplitter {

    /**
     * @return the message of the element or document, null for null
     */
    public static Message createMessageFromObject(Object node) throws EpiBaseException {
        if (node == null) {
            return null;
        }
        Element element = node instanceof Document ? ((Document) node).getDocumentElement() : (Element) node;
        Document document = XMLHelper.getDocumentBuilder().newDocument();
        document.appendChild(document.importNode(element, true));
        QName type = new QName(element.getNamespaceURI() != null ? element.getNamespaceURI() : "",
                element.getLocalName() != null ? element.getLocalName() : element.getNodeName());
        MessageDOMBuilder builder = (MessageDOMBuilder) ServiceRegistry
                .getServiceInstance("MessageStore", MessageStore.class)
                .getMessageBuilder(type, null, MessageDOMBuilder.class, true);
        try {
            builder.buildMessageContentFromDOMSource(document);
            return builder.getMessage();
        } finally {
            builder.close();
        }
    }

    /**
     * @return one message for each node of the list
     */
    public static List<Message> createMessageList(List<?> nodes) throws EpiBaseException {
        List<Message> messages = new ArrayList<Message>();
        for (Object node : nodes) {
            messages.add(createMessageFromObject((Node) node));
        }
        return messages;
    }
}
