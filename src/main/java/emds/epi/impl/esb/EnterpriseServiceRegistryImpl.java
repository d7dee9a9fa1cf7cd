/*
 * Publishes a service event by writing one signal row to the runtime database over the connection
 * of the caller's runtime context. A fresh identifier is drawn first. The event's parameters are
 * then serialized into bytes, and they go into the same insert together with the operation,
 * session and correlation identifiers and a timestamp. Success is logged afterwards.
 */
package emds.epi.impl.esb;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.esb.EnterpriseServiceRegistry;
import emds.epi.decl.server.esb.ServiceEvent;
import emds.epi.decl.server.esb.ServiceSignal;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.util.ResourceHelper;
import emds.util.SQLStatementRepository;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.logging.Logger;

/**
 * The service bus: a published signal is stored with its parameters in the runtime database, in
 * the caller's runtime context, for the services that wait for it.
 */
public class EnterpriseServiceRegistryImpl implements EnterpriseServiceRegistry {

    private static final Logger logger = Logger.getLogger("emds.runtime.esb");

    static final String SQL_INSERT_SIGNAL = SQLStatementRepository
            .get("emds.epi.impl.esb.enterpriseserviceregistryimpl.SQL_INSERT_SIGNAL");

    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
    }

    public void releaseService() {
    }

    public void publish(ServiceEvent event) throws EpiBaseException {
        ServiceSignal signal = event.getServiceSignal();
        // Drawn before the try block, so a failure of the identity service reaches the caller
        // unwrapped and no statement is opened.
        String id = ServiceRegistry.getServiceInstance("IdentityService", IdentityService.class)
                .getStrategy("LOCALIDENT").getStringIdentifier("SIGNAL", "SIG_");
        PreparedStatement statement = null;
        try {
            // Parameters are stored as one Java-serialized blob; a non-serializable value fails
            // here and is wrapped below. Closing the object stream flushes it before toByteArray
            // is read.
            ByteArrayOutputStream parameters = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(parameters);
            out.writeObject(event.getParameters());
            out.close();
            // Only the statement is closed in finally; the connection stays with the runtime
            // context that supplied it.
            Connection connection = RuntimeContext.obtainContext().getContextObject(RuntimeContext.DATABASECONTEXT,
                    Connection.class);
            statement = connection.prepareStatement(SQL_INSERT_SIGNAL);
            statement.setString(1, id);
            statement.setString(2, signal.getServiceOperation().toString());
            statement.setString(3, signal.getGlobalSessionIdentifier());
            statement.setString(4, signal.getCorrelationIdentifier());
            statement.setBytes(5, parameters.toByteArray());
            statement.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
            statement.executeUpdate();
        } catch (Exception e) {
            // Serialization and SQL failures alike become one TechnicalException.
            throw new TechnicalException(e, true);
        } finally {
            ResourceHelper.close(statement);
        }
        // Reached only when the insert did not throw.
        logger.fine("Signal " + signal.getServiceOperation() + " published as " + id);
    }
}
