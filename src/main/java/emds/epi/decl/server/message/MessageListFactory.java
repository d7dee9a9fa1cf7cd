package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import javax.xml.namespace.QName;

/**
 * The message lists of the message store.
 */
public interface MessageListFactory {

	/**
	 * Removes the list and its entries, so its messages are no longer referenced by it.
	 */
	void freeAnonymousMessageList(QName messageList) throws EpiBaseException;
}
