/*
 * Builds fixed-width string identifiers from the node id and a per-category high/low pair.
 * getStringIdentifier finds or creates the category's entry under the instance lock and advances
 * it under the entry's own lock. When a new high value is needed, it fetches one from the
 * "SEQUENCE" strategy of the identity service. It then copies both values out and formats them
 * after leaving the entry lock. The long-valued methods are not supported and throw a
 * ConfigurationException.
 */
package emds.epi.impl.identityservice;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.identityservice.IdentifierStrategy;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.util.LocalizedStringRepository;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * A strategy building string identifiers from the node id and a per-category
 * high/low value pair, where the high value is obtained from the "SEQUENCE"
 * strategy of the identity service.
 */
public class StringStrategyImpl implements IdentifierStrategy {

    static final char SEPERATOR = '_';
    static final char NEW_ORDER = '1';
    private DecimalFormat formatter_high;
    private DecimalFormat formatter_low;

    static final int NEED_HIGH_VALUE = -1;
    /**
     * This equals Integer.MAX_VALUE - 1, so lowValue++ in incrementHiLoEntry never overflows the
     * int.
     */
    static final int MAX_LOW_VALUE = 0x7FFFFFFE;

    private class HiLoEntry {

        int lowValue = 0;
        long highValue = NEED_HIGH_VALUE;
    }
    private Map<String, HiLoEntry> hiLoMap;

    public StringStrategyImpl() {
        formatter_high = new DecimalFormat("00000000000000");
        formatter_low = new DecimalFormat("000000000000000");
        hiLoMap = new HashMap<String, HiLoEntry>();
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
    public long getLongIdentifier(String category) throws EpiBaseException {
        throw new ConfigurationException(LocalizedStringRepository.get("exception.method_not_supported"));
    }

    private HiLoEntry getOrCreateHiLoEntry(String category) {
        HiLoEntry entry;
        // Only the map lookup and insertion hold the instance lock, so different categories can
        // advance their entries in parallel.
        synchronized (this) {
            if (!hiLoMap.containsKey(category)) {
                hiLoMap.put(category, new HiLoEntry());
            }
            entry = hiLoMap.get(category);
        }
        return entry;
    }

    private void incrementHiLoEntry(HiLoEntry hiLo, String category) throws EpiBaseException {
        // An entry starts with low 0 and no high value, so the first call yields low 1 with a
        // newly fetched high. Once low has reached MAX_LOW_VALUE, the next call resets it to 0 and
        // fetches another high.
        if (hiLo.lowValue >= MAX_LOW_VALUE) {
            hiLo.lowValue = 0;
            hiLo.highValue = NEED_HIGH_VALUE;
        } else {
            hiLo.lowValue++;
        }
        if (hiLo.highValue == NEED_HIGH_VALUE) {
            IdentityService sequenceService = ServiceRegistry.getServiceInstance("IdentityService", IdentityService.class);
            // The sequence category is prefixed with "STRSTR/", which keeps its counter apart from
            // the plain category name in the sequence strategy.
            hiLo.highValue = sequenceService.getStrategy("SEQUENCE").getLongIdentifier("STRSTR/" + category);
        }
    }

    @Override
    public String getStringIdentifier(String category, String prefix) throws EpiBaseException {
        HiLoEntry hiLo = getOrCreateHiLoEntry(category);
        long hValue = 0;
        long lValue = 0;
        synchronized (hiLo) {
            incrementHiLoEntry(hiLo, category);
            // Copying both values while holding the entry lock keeps high and low consistent even
            // if another thread advances the entry during formatting.
            hValue = hiLo.highValue;
            lValue = hiLo.lowValue;
        }
        StringBuilder ident = new StringBuilder();
        if (prefix != null) {
            ident.append(prefix);
        }
        // only one thread at a time
        synchronized (formatter_high) {
            ident.append(BaseNodeData.getNodeId());
            ident.append(SEPERATOR);
            /* Add first character ( = 1), so that no leading zero of the
             identifier gets lost. It is necessary that all identifiers
             have the same length.
             */
            ident.append(NEW_ORDER);
            ident.append(formatter_high.format(hValue));
            ident.append(SEPERATOR);
            ident.append(formatter_low.format(lValue));
        }
        return ident.toString();
    }

    @Override
    public long getCurrentLongIdentifier(String category) throws EpiBaseException {
        throw new ConfigurationException(LocalizedStringRepository.get("exception.method_not_supported"));
    }
}
