/*
 * Builds string identifiers from the node id read at configuration time, the current time in
 * milliseconds and a per-category counter held in this instance. loadConfiguration has to run
 * first for the node id to be set; until then the node id is empty and the separator follows any
 * prefix directly. Only getStringIdentifier is supported, and the long-valued methods throw a
 * ConfigurationException.
 */
package emds.epi.impl.identityservice;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.identityservice.IdentifierStrategy;
import emds.util.LocalizedStringRepository;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * A strategy building string identifiers from the node id, the current time
 * and a counter kept per category in this process.
 */
public class StringStrategyDesignerImpl implements IdentifierStrategy, ConfigurableObject {

    static final char SEPERATOR = '_';
    private Map<String, Long> counterMap;
    private DecimalFormat formatter;
    private String nodeID;

    public StringStrategyDesignerImpl() {
        counterMap = new HashMap<String, Long>();
        formatter = new DecimalFormat("000000000000000");
        // Stays empty until loadConfiguration replaces it with the "runtime.nodeid" parameter
        // value.
        nodeID = "";
    }

    @Override
    public String getStrategyName() {
        return "LOCALIDENT";
    }

    @Override
    public boolean isGlobalUnique() {
        return true;
    }

    @Override
    public synchronized String getStringIdentifier(String category, String prefix) throws EpiBaseException {
        long counter = 0;
        StringBuilder ident = new StringBuilder();
        if (counterMap.containsKey(category)) {
            // same category is used again, so take the old value from the map
            counter = counterMap.get(category).longValue();
        }
        // The counter wraps to 0 after 999999999999998, so every value fits in the fifteen digits
        // of the formatter.
        counter = (counter + 1) % 999999999999999L;
        counterMap.put(category, counter);
        if (prefix != null) {
            ident.append(prefix);
        }
        ident.append(nodeID);
        ident.append(SEPERATOR);
        // The result has the shape prefix, nodeID, '_', fifteen-digit milliseconds, '_',
        // fifteen-digit counter; for example, node "N1" at time 1000 with counter 3 gives
        // "N1_000000000001000_000000000000003".
        ident.append(formatter.format(System.currentTimeMillis()));
        ident.append(SEPERATOR);
        ident.append(formatter.format(counter++));
        return ident.toString();
    }

    @Override
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
        // get the node id to uniquely identify the node of this process
        MasterdataService masterDataService = ServiceRegistry.getServiceInstance("MasterdataService", MasterdataService.class);
        nodeID = masterDataService.getParameterValue("runtime.nodeid");
    }

    @Override
    public long getLongIdentifier(String category) throws EpiBaseException {
        throw new ConfigurationException(LocalizedStringRepository.get("exception.method_not_supported"));
    }

    @Override
    public long getCurrentLongIdentifier(String category) throws EpiBaseException {
        throw new ConfigurationException(LocalizedStringRepository.get("exception.method_not_supported"));
    }
}
