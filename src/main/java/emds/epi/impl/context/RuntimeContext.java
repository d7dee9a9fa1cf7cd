package emds.epi.impl.context;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.util.hibernate.HibernateContext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.hibernate.Session;

/**
 * A unit of work bound to the current thread. It holds one database connection ("DATABASECONTEXT"),
 * the Hibernate session on it ("HIBERNATE"), named objects, and the members that take part in its
 * commit or rollback. A context created while another is active on the thread joins it: the work
 * of both is one transaction, which the outermost handle commits.
 */
public class RuntimeContext {

    public static final String DATABASECONTEXT = "DATABASECONTEXT";
    public static final String HIBERNATE = "HIBERNATE";

    private static final Logger logger = Logger.getLogger("emds.runtime");

    private static final ThreadLocal<RuntimeContext> current = new ThreadLocal<RuntimeContext>();

    private static final List<ContextVariableHandler> handlers = new CopyOnWriteArrayList<ContextVariableHandler>();

    private final String poolName;
    private final Map<String, Object> contextObjects = new HashMap<String, Object>();
    private final List<ContextTransactionMember> members = new ArrayList<ContextTransactionMember>();
    private final Map<ContextTransactionMember, ContextVariableHandler> handlerMembers =
            new IdentityHashMap<ContextTransactionMember, ContextVariableHandler>();
    private final Map<Class<?>, Object> variables = new HashMap<Class<?>, Object>();
    private Connection connection;
    private Session session;

    private RuntimeContext(String poolName) {
        this.poolName = poolName;
    }

    /**
     * Registers a handler whose object each context creates on first request.
     */
    public static void registerContextVariableHandler(ContextVariableHandler handler) {
        handlers.add(handler);
    }

    /**
     * @return the context of the current thread
     * @throws IllegalStateException when the thread has none
     */
    public static RuntimeContext obtainContext() {
        RuntimeContext context = current.get();
        if (context == null) {
            throw new IllegalStateException("No runtime context is active on this thread");
        }
        return context;
    }

    public static boolean isActive() {
        return current.get() != null;
    }

    /**
     * Opens a context on the default pool. The flag is the caller's kind of work; the context
     * behaves the same for both.
     */
    public static RuntimeContextHandle createContext(boolean monitorContext) {
        return createContext(null, monitorContext);
    }

    /**
     * Opens a context whose connection comes from the named pool (null for "default"), or joins the
     * context already active on the thread.
     */
    public static RuntimeContextHandle createContext(String poolName, boolean monitorContext) {
        RuntimeContext context = current.get();
        if (context != null) {
            return new RuntimeContextHandle(context, true);
        }
        context = new RuntimeContext(poolName);
        current.set(context);
        return new RuntimeContextHandle(context, false);
    }

    /**
     * Runs the work in a context of its own: committed when it ends normally, rolled back when it
     * throws, closed in both cases.
     */
    public static void execute(ContextExec exec) throws Exception {
        RuntimeContextHandle handle = createContext(false);
        boolean executed = false;
        try {
            exec.executeMethod();
            executed = true;
            handle.commit();
        } catch (Exception e) {
            if (!executed) {
                handle.rollback();
            }
            throw e;
        } finally {
            handle.close();
        }
    }

    /**
     * As {@link #execute(ContextExec)}, with every failure that is not an EpiBaseException wrapped
     * in a TechnicalException.
     */
    public static void executeWithStandardException(ContextExec exec) throws EpiBaseException {
        try {
            execute(exec);
        } catch (EpiBaseException e) {
            throw e;
        } catch (Exception e) {
            throw new TechnicalException(e, false);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getContextObject(String name, Class<T> type) throws EpiBaseException {
        if (DATABASECONTEXT.equals(name)) {
            return (T) getConnection();
        }
        if (HIBERNATE.equals(name)) {
            if (session == null) {
                session = HibernateContext.getSessionFactory().openSession(getConnection());
            }
            return (T) session;
        }
        return type.cast(contextObjects.get(name));
    }

    /**
     * @return the connection for Connection.class, else the object of the handler registered for
     *         the type, created once per context
     */
    @SuppressWarnings("unchecked")
    public <T> T getContextObject(Class<T> type) throws EpiBaseException {
        if (type == Connection.class) {
            return (T) getConnection();
        }
        if (variables.containsKey(type)) {
            return (T) variables.get(type);
        }
        for (ContextVariableHandler handler : handlers) {
            if (handler.getClassType() == type) {
                ContextTransactionMember member = handler.createContextVariable(this, QualityOfService.VOLATILE);
                registerMember(member);
                handlerMembers.put(member, handler);
                variables.put(type, member.getContextObject());
                return (T) member.getContextObject();
            }
        }
        throw new TechnicalException("No context variable handler for " + type.getName(), false);
    }

    public void addContextObject(String name, Object value) {
        contextObjects.put(name, value);
    }

    public void removeContextObject(String name) {
        contextObjects.remove(name);
    }

    public boolean containsContextObject(String name) {
        return contextObjects.containsKey(name);
    }

    public void registerMember(ContextTransactionMember member) {
        members.add(member);
    }

    private Connection getConnection() throws EpiBaseException {
        if (connection == null) {
            RuntimeDatabaseService database = ServiceRegistry.getServiceInstance("DatabaseService",
                    RuntimeDatabaseService.class);
            if (database == null) {
                throw new TechnicalException("DatabaseService is not running", false);
            }
            connection = database.getConnection(poolName);
        }
        return connection;
    }

    void commit() throws EpiBaseException {
        try {
            for (ContextTransactionMember member : new ArrayList<ContextTransactionMember>(members)) {
                member.voteCommit();
            }
            if (session != null) {
                session.flush();
            }
            for (ContextTransactionMember member : new ArrayList<ContextTransactionMember>(members)) {
                member.commit();
                ContextVariableHandler handler = handlerMembers.get(member);
                if (handler != null) {
                    handler.onContextCommit(member.getContextObject());
                }
            }
            if (connection != null) {
                connection.commit();
            }
        } catch (SQLException e) {
            rollback();
            throw new TechnicalException("Commit of the runtime context failed", e, true);
        } catch (EpiBaseException e) {
            rollback();
            throw e;
        } catch (RuntimeException e) {
            rollback();
            throw new TechnicalException("Commit of the runtime context failed", e, true);
        }
        setProtocollState(TransactionAdapter.STATE_COMMITTED);
    }

    void rollback() {
        for (ContextTransactionMember member : new ArrayList<ContextTransactionMember>(members)) {
            try {
                member.rollback();
                ContextVariableHandler handler = handlerMembers.get(member);
                if (handler != null) {
                    handler.onContextRollback(member.getContextObject());
                }
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "Rollback of a context member failed", e);
            }
        }
        if (session != null) {
            session.clear();
        }
        if (connection != null) {
            try {
                connection.rollback();
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Rollback of the runtime context failed", e);
            }
        }
        setProtocollState(TransactionAdapter.STATE_ROLLED_BACK);
    }

    private void setProtocollState(int state) {
        for (ContextTransactionMember member : members) {
            if (member instanceof TransactionAdapter) {
                ((TransactionAdapter) member).setProtocollState(state);
            }
        }
    }

    /**
     * Closes the members, the session and the connection, and ends the thread's context. Work that
     * was neither committed nor rolled back is rolled back.
     */
    void close() {
        if (current.get() != this) {
            return;
        }
        current.remove();
        for (ContextTransactionMember member : members) {
            try {
                member.close();
                ContextVariableHandler handler = handlerMembers.get(member);
                if (handler != null) {
                    handler.onContextClose(member.getContextObject());
                }
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "Close of a context member failed", e);
            }
        }
        if (session != null) {
            session.close();
        }
        if (connection != null) {
            try {
                connection.rollback();
            } catch (SQLException e) {
                logger.log(Level.WARNING, "Rollback of open work on close failed", e);
            }
            ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class)
                    .releaseConnection(connection);
        }
    }
}
