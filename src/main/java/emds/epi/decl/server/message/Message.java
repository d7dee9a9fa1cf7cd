package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.Serializable;

/**
 * A message held by the message store.
 */
public interface Message extends Serializable {

    String getMessageID();

    /**
     * @param type the representation wanted, such as DOMRepresentation
     * @return the content in that representation, to be closed by the caller
     */
    <T> T getContent(Class<T> type) throws EpiBaseException;
}
