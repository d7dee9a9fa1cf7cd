package emds.epi.decl.server.identityservice;

import emds.epi.decl.server.baseservices.Service;

import java.util.Collection;

/**
 * The configured identifier strategies by name (SEQUENCE, EXT_SEQUENCE, HILO, LOCALIDENT, ...).
 */
public interface IdentityService extends Service {

    /**
     * @return the strategy, null when none is configured under the name
     */
    IdentifierStrategy getStrategy(String name);

    Collection<IdentifierStrategy> getStrategies();

    <T extends IdentifierStrategy> T getStrategy(String name, Class<T> strategyClass);
}
