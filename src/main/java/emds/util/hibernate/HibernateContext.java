package emds.util.hibernate;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * A Hibernate session for one piece of work. Inside a runtime context it is the context's session,
 * which the context's owner commits; outside one it comes from a runtime context of its own,
 * committed by {@code release(null)} and rolled back by {@code release(error)}.
 */
public class HibernateContext {

    private static final Logger logger = Logger.getLogger("emds.runtime");

    private static SessionFactory sessionFactory;

    private RuntimeContextHandle ownContext;

    /**
     * @return the process-wide factory, built on first use from hibernate.cfg.xml
     */
    public static synchronized SessionFactory getSessionFactory() {
        if (sessionFactory == null) {
            sessionFactory = new Configuration().configure().buildSessionFactory();
        }
        return sessionFactory;
    }

    public Session getHibernateSession() throws EpiBaseException {
        if (ownContext == null && !RuntimeContext.isActive()) {
            ownContext = RuntimeContext.createContext(false);
        }
        return RuntimeContext.obtainContext().getContextObject(RuntimeContext.HIBERNATE, Session.class);
    }

    public void release(Exception lastError) {
        if (ownContext == null) {
            return;
        }
        try {
            if (lastError == null) {
                ownContext.commit();
            } else {
                ownContext.rollback();
            }
        } catch (EpiBaseException e) {
            logger.log(Level.SEVERE, "Commit of the Hibernate work failed", e);
            if (lastError == null) {
                throw new IllegalStateException("Commit of the Hibernate work failed", e);
            }
        } finally {
            ownContext.close();
            ownContext = null;
        }
    }
}
