package emds.epi.impl.context;

import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.landscape.TransactionFactory;

/**
 * Service TransactionFactory: the transaction of a thread is its runtime context.
 */
public class TransactionFactoryImpl implements TransactionFactory, Service {

    public void loadConfiguration(ConfigurationElement configurationElement) {
    }

    public void releaseService() {
    }

    /**
     * @return the runtime context of the calling thread, null when it has none
     */
    public Object getActiveTransaction() {
        return RuntimeContext.isActive() ? RuntimeContext.obtainContext() : null;
    }
}
