package emds.epi.impl.landscapedirectory.globalvar;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;

import java.util.List;

/**
 * The global variables of a scenario: the environment entry of the variable's name, whose
 * property "value" is the variable's value.
 */
public class LookupVar {

    static final String PROPERTY_VALUE = "value";

    /**
     * @return the value of the global variable, null when the scenario has none of that name
     */
    public static Object getValue(String name, String scenarioId) throws EpiBaseException {
        List<EnvironmentEntry> entries = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class)
                .getPersistenceProvider(EnvironmentEntry.class).loadScenarioElements(scenarioId);
        if (entries != null) {
            for (EnvironmentEntry entry : entries) {
                if (entry.getName().equals(name)) {
                    for (LandscapeEntryValue value : entry.getProperties()) {
                        if (PROPERTY_VALUE.equals(value.getName())) {
                            return value.getValue();
                        }
                    }
                }
            }
        }
        return null;
    }
}
