/*
 * Hands out per-category counters that live only in this instance's memory. getLongIdentifier
 * advances a category's counter, and getStringIdentifier pads the new value to eighteen digits
 * behind an optional prefix. The counter map is shared and guarded by the instance lock, and a new
 * instance starts with an empty map.
 */
package emds.epi.impl.identityservice;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.identityservice.IdentifierStrategy;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements a sequence counter.
 *
 *
 */
public class LocalNumberStrategyImpl implements IdentifierStrategy {

    private Map<String, Long> counterMap;
    private final DecimalFormat highValue = new DecimalFormat("000000000000000000");

    public LocalNumberStrategyImpl() {
        counterMap = new HashMap<String, Long>();
    }

    @Override
    public String getStrategyName() {
        return "SEQUENCE";
    }

    @Override
    public boolean isGlobalUnique() {
        return false;
    }

    @Override
    public synchronized long getLongIdentifier(String numberCategory) throws EpiBaseException {
        long counter = 0;
        if (counterMap.containsKey(numberCategory)) {
            // same category is used again, so take the old value from the map
            counter = counterMap.get(numberCategory).longValue();
        }
        // The counter wraps before reaching 999999999: a category whose last value was 999999998
        // yields 0 next, and a category seen for the first time yields 1.
        counter = (counter + 1) % 999999999;
        counterMap.put(numberCategory, counter);
        return counter;
    }

    @Override
    public String getStringIdentifier(String category, String prefix) throws EpiBaseException {
        long value = getLongIdentifier(category);

        String ident = null;
        // DecimalFormat is not thread-safe, so concurrent callers use the shared formatter only
        // under its own lock.
        synchronized (highValue) {
            ident = highValue.format(value);
        }
        if (prefix == null) {
            return ident;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(prefix);
        builder.append(ident);
        return builder.toString();
    }

    @Override
    public synchronized long getCurrentLongIdentifier(String category) throws EpiBaseException {
        if (counterMap.containsKey(category)) {
            return counterMap.get(category).longValue();
        }
        // A category that was never used reports 0, the same value a counter holds before its
        // first increment.
        return 0;
    }
}
