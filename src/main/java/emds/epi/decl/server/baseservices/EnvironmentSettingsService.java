package emds.epi.decl.server.baseservices;

import java.util.Map;

/**
 * The server's parameters seen as groups: "runtime.nodeid" is key "nodeid" of group "runtime".
 */
public interface EnvironmentSettingsService extends Service {

    String getParameterValue(String name);

    boolean hasParameterValue(String name);

    String getParameterValueWithDefault(String name, String defaultValue);

    /**
     * @return the keys of the group without the group prefix, with their values
     */
    Map<String, String> getGroup(String group);

    /**
     * Reads a duration such as "5,HOUR" from the parameter, or from the given value or default
     * when the parameter is not set.
     */
    int getMilliseconds(String name, String value, String defaultValue);

    void registerListener(EnvironmentSettingListener listener);
}
