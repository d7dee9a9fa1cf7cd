package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;

import javax.xml.namespace.QName;

/**
 * The message store ("MessageStore"): keeps the messages the server works on.
 */
public interface MessageStore extends Service {

    /**
     * @param messageType the type of the new message
     * @param messageID   the id to give it, null for a new one
     * @param builderType the kind of builder, such as MessageDOMBuilder
     * @param transientMessage true to keep the message in memory only
     */
    Object getMessageBuilder(QName messageType, String messageID, Class<?> builderType, boolean transientMessage)
            throws EpiBaseException;

    MessageListFactory getMessageListFactory();
}
