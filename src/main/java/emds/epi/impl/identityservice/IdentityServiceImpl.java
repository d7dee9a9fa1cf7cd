/*
 * Keeps a registry of identifier strategies keyed by name. loadConfiguration creates one strategy
 * for each "strategy" child element and stores it under that element's "name" attribute, and the
 * lookup methods read from the same map. Lookups see only the strategies added by an earlier
 * loadConfiguration call.
 */
package emds.epi.impl.identityservice;

import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.identityservice.IdentifierStrategy;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.impl.util.ClassLoaderHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Default identifier service implementation. Holds the identifier strategies
 * loaded from the configuration, registered by their configured name.
 */
public class IdentityServiceImpl implements IdentityService {

    private static String ELEM_STRATEGY = "strategy";
    private static String ATT_NAME = "name";
    private Map<String, IdentifierStrategy> strategyMap;

    public IdentityServiceImpl() {
        strategyMap = new HashMap<String, IdentifierStrategy>();
    }

    @Override
    public IdentifierStrategy getStrategy(String name) {
        return strategyMap.get(name);
    }

    @Override
    public Collection<IdentifierStrategy> getStrategies() {
        return strategyMap.values();
    }

    @Override
    public <T extends IdentifierStrategy> T getStrategy(String name, Class<T> strategyClass) {
        // Class.cast passes null through for an unknown name and throws ClassCastException when
        // the registered strategy is of another type.
        return strategyClass.cast(getStrategy(name));
    }

    @Override
    public void releaseService() {
    }

    @Override
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
        for (ConfigurationElement strategy : configurationElement.getChildElements(ELEM_STRATEGY)) {
            IdentifierStrategy strategyImpl = ClassLoaderHelper.loadTypedClassFromConfiguration(strategy, IdentifierStrategy.class);
            // A repeated name replaces the strategy stored before it, so the last element with a
            // given name wins.
            strategyMap.put(strategy.getAttribute(ATT_NAME), strategyImpl);
        }
    }
}
