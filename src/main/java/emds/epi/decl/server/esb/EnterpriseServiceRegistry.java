package emds.epi.decl.server.esb;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;

/**
 * The service bus ("EnterpriseServiceRegistry").
 */
public interface EnterpriseServiceRegistry extends Service {

    /**
     * Publishes the signal with its parameters to the bus.
     */
    void publish(ServiceEvent event) throws EpiBaseException;
}
