/*
 * Deletes a message list from the runtime database, using the database connection of the caller's
 * runtime context. The list is identified by the namespace and local part of its qualified name.
 */
package emds.epi.impl.message;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.MessageListFactory;
import emds.epi.impl.context.RuntimeContext;
import emds.util.SQLStatementRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.xml.namespace.QName;

/**
 * The message lists of the message store, kept in the runtime database: a list is named by its
 * area (namespace) and identifier (local part).
 */
public class MessageListFactoryImpl implements MessageListFactory {

	static final String SQL_DELETE_LIST_ENTRIES = SQLStatementRepository
			.get("emds.epi.impl.message.messagelistfactoryimpl.SQL_DELETE_LIST_ENTRIES");
	static final String SQL_DELETE_LIST = SQLStatementRepository
			.get("emds.epi.impl.message.messagelistfactoryimpl.SQL_DELETE_LIST");

	public void freeAnonymousMessageList(QName messageList) throws EpiBaseException {
		// The connection belongs to the runtime context and is left open here. Only the statements
		// are closed.
		Connection connection = RuntimeContext.obtainContext().getContextObject(RuntimeContext.DATABASECONTEXT,
				Connection.class);
		try {
			// The list's entries are deleted before the list row. Both statements take the same
			// two parameters: namespace first, then local part.
			for (String sql : new String[] { SQL_DELETE_LIST_ENTRIES, SQL_DELETE_LIST }) {
				try (PreparedStatement statement = connection.prepareStatement(sql)) {
					statement.setString(1, messageList.getNamespaceURI());
					statement.setString(2, messageList.getLocalPart());
					statement.executeUpdate();
				}
			}
		} catch (SQLException e) {
			// If the second delete fails, the first has already run on the connection, and nothing
			// here undoes it.
			throw new TechnicalException(e, true);
		}
	}
}
