package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import org.w3c.dom.Document;

/**
 * Builds one message from a DOM; it is closed when done.
 */
public interface MessageDOMBuilder extends AutoCloseable {

    void buildMessageContentFromDOMSource(Document document) throws EpiBaseException;

    /**
     * @return the message built, null before its content is set
     */
    Message getMessage();

    void close();
}
