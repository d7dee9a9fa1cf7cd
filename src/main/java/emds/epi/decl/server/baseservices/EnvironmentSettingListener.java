package emds.epi.decl.server.baseservices;

import java.util.Map;

/**
 * Told of the parameters when they are (re)loaded.
 */
public interface EnvironmentSettingListener {

    void settingsChanged(Map<String, String> settings);
}
