/*
 * Holds parameters as name/value strings in insertion order. They are filled from the
 * configuration and changed at runtime by setParameterValue, which notifies the registered
 * listeners. Readers look values up by name or by dotted group prefix, or parse them as durations
 * in milliseconds. releaseService empties the parameters but keeps the registered listeners.
 */
package emds.epi.impl.configuration;

import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.EnvironmentSettingListener;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.util.Enums;
import emds.util.TimeUnit;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * The parameter store: the {@code <parameter name=".." value=".."/>} children of its configuration
 * element. It serves as both MasterdataService and EnvironmentSettingsService.
 */
public class MasterdataServiceImpl implements MasterdataService, EnvironmentSettingsService {

    private static final Logger logger = Logger.getLogger("emds.runtime");

    /**
     * A LinkedHashMap keeps configuration order; a repeated name keeps its first position but
     * takes the last value.
     */
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();

    /**
     * A copy-on-write list lets setParameterValue iterate while other threads register listeners.
     */
    private final List<EnvironmentSettingListener> listeners = new CopyOnWriteArrayList<EnvironmentSettingListener>();

    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
        for (ConfigurationElement parameter : configurationElement.getChildElements("parameter")) {
            parameters.put(parameter.getAttribute("name"), parameter.getAttribute("value"));
        }
    }

    public void releaseService() {
        parameters.clear();
    }

    public String getParameterValue(String name) {
        return parameters.get(name);
    }

    /**
     * True even for a name stored with a null value, where getParameterValue also gives null.
     */
    public boolean hasParameterValue(String name) {
        return parameters.containsKey(name);
    }

    public String getParameterValueWithDefault(String name, String defaultValue) {
        String value = parameters.get(name);
        // The default also replaces a parameter stored as null.
        return value == null ? defaultValue : value;
    }

    /**
     * Keys come back without the prefix: for group "db", "db.url" gives key "url", while "dburl"
     * does not match because the prefix includes the dot; the result is a new HashMap, so
     * configuration order is lost.
     */
    public Map<String, String> getGroup(String group) {
        String prefix = group + ".";
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                result.put(entry.getKey().substring(prefix.length()), entry.getValue());
            }
        }
        return result;
    }

    /**
     * Reads "count,UNIT" (such as "5,HOUR") as milliseconds. A value that cannot be read is logged
     * under the parameter's name and the default is read instead.
     */
    public int getMilliseconds(String name, String value, String defaultValue) {
        // Falls back to the default only when the value cannot be read; if the default cannot be
        // read either, unboxing the null result on return throws a NullPointerException.
        Integer millis = toMilliseconds(value);
        if (millis == null) {
            logger.warning("Parameter " + name + " has no valid duration [" + value + "], using " + defaultValue);
            millis = toMilliseconds(defaultValue);
        }
        return millis;
    }

    private static Integer toMilliseconds(String value) {
        if (value == null) {
            return null;
        }
        // Exactly one comma is required: "5,HOUR" splits into "5" and "HOUR", while "5", "5," and
        // "5,HOUR,x" give null.
        String[] parts = value.split(",");
        if (parts.length != 2) {
            return null;
        }
        // The unit is matched ignoring case; a null unit makes the method return null below.
        TimeUnit unit = Enums.searchValueIgnoreCase(parts[1], TimeUnit.class, null);
        try {
            if (unit == null) {
                return null;
            }
            // The count is trimmed but the unit part is not; a count that is not a number is
            // caught and gives null.
            long millis = TimeUnit.MILLISECOND.convert(Long.parseLong(parts[0].trim()), unit);
            // Results outside the int range give null rather than a wrapped value: 1000 hours is
            // 3,600,000,000 ms, which is above Integer.MAX_VALUE (2,147,483,647).
            return millis < Integer.MIN_VALUE || millis > Integer.MAX_VALUE ? null : Integer.valueOf((int) millis);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Sets the parameter and tells each listener of the change.
     */
    public void setParameterValue(String name, String value) {
        // The value is stored before the listeners run, so a listener that reads the parameter
        // sees the new value; each listener gets a one-entry map holding only this change.
        parameters.put(name, value);
        for (EnvironmentSettingListener listener : listeners) {
            listener.settingsChanged(Collections.singletonMap(name, value));
        }
    }

    public void registerListener(EnvironmentSettingListener listener) {
        listeners.add(listener);
    }
}
