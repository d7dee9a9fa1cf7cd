/*
 * Creates messages from DOM documents and hands each one out through a builder. The store first
 * hands out a builder for a type and ID; the caller passes a document to that builder and then
 * reads back the resulting message. The builder serialises the document to UTF-8 bytes. Unless the
 * message is transient, it writes a header row and a data row through the runtime context's
 * connection. The message it keeps holds the bytes and parses them again on each content request.
 */
package emds.epi.impl.message;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.MessageListFactory;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.util.ResourceHelper;
import emds.epi.impl.util.XMLHelper;
import emds.util.LocalizedStringRepository;
import emds.util.SQLStatementRepository;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;

/**
 * The message store: a message built from a DOM is kept as UTF-8 XML; unless it is transient it is
 * also written to the runtime database in the caller's runtime context.
 */
public class MessageStoreImpl implements MessageStore {

    /**
     * Both insert statements are looked up by key in the SQL statement repository once, when the
     * class is loaded.
     */
    static final String SQL_INSERT_MESSAGE = SQLStatementRepository
            .get("emds.epi.impl.message.messagestoreimpl.SQL_INSERT_MESSAGE");
    static final String SQL_INSERT_MESSAGE_DATA = SQLStatementRepository
            .get("emds.epi.impl.message.messagestoreimpl.SQL_INSERT_MESSAGE_DATA");

    /**
     * A single list factory is created per store and returned on every call.
     */
    private final MessageListFactory messageListFactory = new MessageListFactoryImpl();

    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
    }

    public void releaseService() {
    }

    public MessageListFactory getMessageListFactory() {
        return messageListFactory;
    }

    public Object getMessageBuilder(QName messageType, String messageID, Class<?> builderType,
            boolean transientMessage) throws EpiBaseException {
        // Only the exact MessageDOMBuilder class is accepted: the check compares Class objects, so
        // any other type, even a subtype, is refused.
        if (builderType != MessageDOMBuilder.class) {
            throw new ConfigurationException(LocalizedStringRepository.get(
                    "exception.message_builder_{0}_not_supported", builderType.getName()));
        }
        // A caller-supplied ID is used as it is. If it is null, the IdentityService's LOCALIDENT
        // strategy generates one with the prefix MSG_ in its MESSAGE range.
        String id = messageID != null ? messageID
                : ServiceRegistry.getServiceInstance("IdentityService", IdentityService.class)
                        .getStrategy("LOCALIDENT").getStringIdentifier("MESSAGE", "MSG_");
        return new DOMBuilder(id, messageType, transientMessage);
    }

    /**
     * A message of the store with its content.
     */
    static class StoredMessage implements Message {

        private static final long serialVersionUID = 1L;

        private final String messageID;
        private final QName messageType;
        /**
         * The serialised UTF-8 XML bytes, kept as the same array the builder produced.
         */
        private final byte[] content;

        StoredMessage(String messageID, QName messageType, byte[] content) {
            this.messageID = messageID;
            this.messageType = messageType;
            this.content = content;
        }

        public String getMessageID() {
            return messageID;
        }

        /**
         * Each call parses the bytes again, so every call returns a new Document. Closing the
         * representation releases nothing.
         */
        public <T> T getContent(Class<T> type) throws EpiBaseException {
            if (type != DOMRepresentation.class) {
                throw new ConfigurationException(LocalizedStringRepository.get(
                        "exception.message_builder_{0}_not_supported", type.getName()));
            }
            try {
                final Document document = XMLHelper.getDocumentBuilder().parse(new ByteArrayInputStream(content));
                return type.cast(new DOMRepresentation() {
                    public Document getDocument() {
                        return document;
                    }

                    public void close() {
                    }
                });
            } catch (Exception e) {
                // Parse errors are wrapped, with false, unlike the true passed when storing fails.
                throw new TechnicalException(e, false);
            }
        }
    }

    private static class DOMBuilder implements MessageDOMBuilder {

        private final String messageID;
        private final QName messageType;
        private final boolean transientMessage;
        /**
         * Stays null until buildMessageContentFromDOMSource succeeds.
         */
        private Message message;

        DOMBuilder(String messageID, QName messageType, boolean transientMessage) {
            this.messageID = messageID;
            this.messageType = messageType;
            this.transientMessage = transientMessage;
        }

        /**
         * Steps run in order: serialise, insert the message row, close that statement, then insert
         * the content row. The finally block closes whichever statement is still open.
         */
        public void buildMessageContentFromDOMSource(Document document) throws EpiBaseException {
            PreparedStatement statement = null;
            try {
                StringWriter xml = new StringWriter();
                XMLHelper.writeNode(xml, document, "UTF-8", false);
                // The writer already holds the text, so encoding it with UTF-8 makes the bytes
                // match the encoding named in the XML declaration.
                byte[] content = xml.toString().getBytes(StandardCharsets.UTF_8);
                // A transient message skips the database entirely but is still created in memory.
                if (!transientMessage) {
                    Connection connection = RuntimeContext.obtainContext().getContextObject(
                            RuntimeContext.DATABASECONTEXT, Connection.class);
                    statement = connection.prepareStatement(SQL_INSERT_MESSAGE);
                    statement.setString(1, messageID);
                    // QName.toString gives "{namespace}local", or just the local part when there
                    // is no namespace.
                    statement.setString(2, messageType.toString());
                    statement.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                    statement.executeUpdate();
                    ResourceHelper.close(statement);
                    statement = connection.prepareStatement(SQL_INSERT_MESSAGE_DATA);
                    statement.setString(1, messageID);
                    statement.setBytes(2, content);
                    statement.executeUpdate();
                }
                // The message is set only after every step has succeeded, so a failure leaves
                // getMessage returning its earlier value.
                message = new StoredMessage(messageID, messageType, content);
            } catch (EpiBaseException e) {
                // Store exceptions pass through unchanged, so they are not wrapped a second time
                // by the catch below.
                throw e;
            } catch (Exception e) {
                throw new TechnicalException(e, true);
            } finally {
                ResourceHelper.close(statement);
            }
        }

        public Message getMessage() {
            return message;
        }

        /**
         * Nothing is held open between calls, so there is nothing to release.
         */
        public void close() {
        }
    }
}
