package emds.epi.impl.identityservice;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.identityservice.IdentifierStrategy;
import emds.epi.decl.server.identityservice.IdentityService;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of HiLo algorithm. For every category the HiLo algorithm
 * operates with two long values: a High and a Low value. Low values are up to
 * MAX_LOW_VALUE values associated with a high value. The high value is uniquely
 * obtained from the "SEQUENCE" strategy of the identity service. If the end of
 * the low values is reached the strategy asks the "SEQUENCE" strategy for the
 * next high value.
 */
public class HiLoStrategyImpl implements IdentifierStrategy {

    private final DecimalFormat highValue = new DecimalFormat("000000000000000000");
    private final DecimalFormat lowValue = new DecimalFormat("/0000");
    static final int NEED_HIGH_VALUE = -1;
    /* 10 bits, matching the shift in getLongIdentifier */
    static final int MAX_LOW_VALUE = 1023;

    /**
     * A new entry starts with NEED_HIGH_VALUE, so its first increment fetches a high value.
     */
    private class HiLoEntry {

        int lowValue = 0;
        long highValue = NEED_HIGH_VALUE;
    }
    private Map<String, HiLoEntry> hiLoMap;

    public HiLoStrategyImpl() {
        hiLoMap = new HashMap<String, HiLoEntry>();
    }

    @Override
    public String getStrategyName() {
        return "HILO";
    }

    @Override
    public boolean isGlobalUnique() {
        return true;
    }

    @Override
    public long getLongIdentifier(String category) throws EpiBaseException {
        long identifier;
        HiLoEntry hiLo = getOrCreateHiLoEntry(category);
        synchronized (hiLo) {
            incrementHiLoEntry(hiLo, category);
            // The low value always fits in the lower 10 bits because it never exceeds
            // MAX_LOW_VALUE; high 3 with low 5 gives 3 << 10 | 5 = 3077.
            identifier = (hiLo.highValue << 10) | hiLo.lowValue;
        }
        return identifier;
    }

    /**
     * Creation and lookup run under the instance lock, so every thread asking for one category
     * gets the same entry object to lock on.
     */
    private HiLoEntry getOrCreateHiLoEntry(String category) {
        HiLoEntry entry;
        synchronized (this) {
            if (!hiLoMap.containsKey(category)) {
                hiLoMap.put(category, new HiLoEntry());
            }
            entry = hiLoMap.get(category);
        }
        return entry;
    }

    /**
     * The caller must hold the entry's lock. A fresh entry issues low values from 1. Once low
     * reaches MAX_LOW_VALUE, the next call restarts at 0 under a new high value, fetched from
     * "SEQUENCE" with the key "HILO/" plus the category.
     */
    private void incrementHiLoEntry(HiLoEntry hiLo, String category) throws EpiBaseException {
        if (hiLo.lowValue >= MAX_LOW_VALUE) {
            hiLo.lowValue = 0;
            hiLo.highValue = NEED_HIGH_VALUE;
        } else {
            hiLo.lowValue++;
        }
        if (hiLo.highValue == NEED_HIGH_VALUE) {
            IdentityService sequenceService = ServiceRegistry.getServiceInstance("IdentityService", IdentityService.class);
            hiLo.highValue = sequenceService.getStrategy("SEQUENCE").getLongIdentifier("HILO/" + category);
        }
    }

    @Override
    public String getStringIdentifier(String category, String prefix) throws EpiBaseException {
        StringBuilder result = new StringBuilder();
        HiLoEntry hiLo = getOrCreateHiLoEntry(category);
        synchronized (hiLo) {
            incrementHiLoEntry(hiLo, category);
            if (prefix != null) {
                result.append(prefix);
            }
            // With prefix "X", high 3 and low 5, this yields "X000000000000000003/0005".
            synchronized (highValue) {
                result.append(highValue.format(hiLo.highValue));
                result.append(lowValue.format(hiLo.lowValue));
            }
        }
        return result.toString();
    }

    @Override
    public long getCurrentLongIdentifier(String category) throws EpiBaseException {
        throw new ConfigurationException("Not supported");
    }
}
