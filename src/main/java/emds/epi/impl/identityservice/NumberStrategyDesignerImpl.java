/*
 * Keeps per-category counters as strings in the user preference store. getCurrentLongIdentifier
 * reads the stored value, getLongIdentifier adds one and writes it back, and getStringIdentifier
 * pads the new value to eighteen digits after an optional prefix. Each path fails with a
 * TechnicalException when no preference instance is returned.
 */
package emds.epi.impl.identityservice;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.identityservice.IdentifierStrategy;

import java.text.DecimalFormat;

import soffico.ui.framework.impl.UserPreferenceService;

/**
 * Default sequence counter to be used in design time mode.
 *
 */
public class NumberStrategyDesignerImpl implements IdentifierStrategy {

    final DecimalFormat highValue = new DecimalFormat("000000000000000000");

    @Override
    public String getStrategyName() {
        return "EXT_SEQUENCE";
    }

    @Override
    public boolean isGlobalUnique() {
        return true;
    }

    @Override
    public String getStringIdentifier(String category, String prefix) throws EpiBaseException {
        long value = getLongIdentifier(category);

        String ident = null;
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

    /**
     * Synchronized so that two callers on this instance cannot both read the same stored value and
     * both write that value plus one.
     */
    @Override
    public synchronized long getLongIdentifier(String category) throws EpiBaseException {
        long value = getCurrentLongIdentifier(category);
        value++;
        UserPreferenceService preferences = UserPreferenceService.getInstance(this.getClass());
        if (preferences == null) {
            throw new TechnicalException("failed to access preferences", false);
        }
        try {
            // The value is returned only after the put completes; any exception while storing is
            // wrapped, so no number reaches the caller unless it was written.
            preferences.put(category, Long.toString(value));
            return value;
        } catch (Exception e) {
            throw new TechnicalException("failed to store long value " + value, e, false);
        }
    }

    @Override
    public long getCurrentLongIdentifier(String category) throws EpiBaseException {
        UserPreferenceService preferences = UserPreferenceService.getInstance(this.getClass());
        if (preferences == null) {
            throw new TechnicalException("failed to access preferences", false);
        }
        String sval = "";
        try {
            // A category with no stored entry defaults to "0", so its first identifier is 1. A
            // stored string that does not parse as a long is reported together with its text.
            sval = preferences.get(category, "0");
            return Long.parseLong(sval);
        } catch (NumberFormatException e) {
            throw new TechnicalException("failed to parse long value " + sval, e, false);
        }
    }
}
