/*
 * Exposes the log groups configured for this node, and each public query first checks the
 * "MonitorLog" permission. loadConfiguration must run first: it records the node id, builds one
 * LogGroupImpl per group element, keys it by that group's name, and then may start scenario
 * logging from environment settings. Requests name a group through a LogFile or a LogGroup and are
 * passed to the matching LogGroupImpl; unknown names raise a ConfigurationException.
 */
package emds.epi.impl.log;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.log.LogService;
import emds.epi.decl.server.log.data.LogFile;
import emds.epi.decl.server.log.data.LogFileData;
import emds.epi.decl.server.log.data.LogGroup;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.baseservice.OrchestraBaseService;
import emds.log.context.EmdsLogger;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <code>LogService</code> implementation giving access to the configured log groups
 *
 */
public class LogServiceImpl implements LogService {
    final static String ELEMENT_GROUP = "group";

    static final String LOGGING_CONFIG = "logging.scenario.config";

    static final String LOGGING_ENABLED = "logging.scenario.enabled";

    private String nodeID;

    /**
     * Keyed by group name, so when two group elements share a name only the last one loaded is
     * kept.
     */
    Map<String, LogGroupImpl> logGroups = new HashMap<String, LogGroupImpl>();

    @Override
    public LogFileData getLogFileData(LogFile logFile) throws EpiBaseException {
        // The permission check comes before any group lookup or file access.
        SecurityContext.checkUserPermission("MonitorLog");
        if (this.logGroups.containsKey(logFile.getGroup()))
            return this.logGroups.get(logFile.getGroup()).getLogFileContent(logFile);
        throw new ConfigurationException(LocalizedStringRepository.get("exception.loggroup_not_available"));
    }

    @Override
    public List<LogFile> getLogFiles(LogGroup group) throws EpiBaseException {
        SecurityContext.checkUserPermission("MonitorLog");
        if (this.logGroups.containsKey(group.getGroupName()))
            return this.logGroups.get(group.getGroupName()).getLogFiles(nodeID);
        throw new ConfigurationException(LocalizedStringRepository.get("exception.loggroup_not_available"));
    }

    @Override
    public List<LogGroup> getLogGroups() throws EpiBaseException {
        SecurityContext.checkUserPermission("MonitorLog");
        List<LogGroup> outGroups = new ArrayList<LogGroup>();
        for (LogGroupImpl logGroup : this.logGroups.values())
            outGroups.add(logGroup.getGroupObject(nodeID));
        return outGroups;
    }

    public void releaseService() {

    }

    @Override
    public void loadConfiguration(ConfigurationElement element) throws Exception {

        this.nodeID = BaseNodeData.getNodeId();

        // load groups
        for (ConfigurationElement group : element.getChildElements(ELEMENT_GROUP)) {
            LogGroupImpl logGroup = new LogGroupImpl();
            logGroup.loadConfiguration(group);
            this.logGroups.put(logGroup.getName(), logGroup);
        }

        // Runs after the groups are registered, so an IOException here leaves them in place but
        // still propagates out of loadConfiguration.
        setScenarioLogging();
    }

    private void setScenarioLogging() throws IOException {
        // read parameters for scenario logging
        EnvironmentSettingsService masterData = ServiceRegistry.getServiceInstance(
                "EnvironmentSettingsService",
                EnvironmentSettingsService.class);
        // Scenario logging starts only when the settings service is registered, the enabled
        // parameter exists, and its value is "true" in any letter case, e.g. "TRUE".
        if (masterData != null && masterData.hasParameterValue(LOGGING_ENABLED)
                && masterData.getParameterValue(LOGGING_ENABLED).equalsIgnoreCase("true")) {
            // determine location from config file
            String loggingConfig = masterData.getParameterValue(LOGGING_CONFIG);

            // check if such path could be found as resource
            // when the file is found in the class path, use it
            // else this is a plain config file
            ClassLoader loader = OrchestraBaseService.class.getClassLoader();
            // The configured value is first tried as a class path resource through the class
            // loader of OrchestraBaseService.
            URL url = loader.getResource(loggingConfig);
            // When no resource matches, the value is passed on unchanged as a plain file path.
            String path = loggingConfig;
            if (url != null) {
                // URL paths encode spaces as %20; only that escape is undone, so a resource under
                // a folder named "my app" yields a readable file path again.
                path = url.getPath().replace("%20", " ");
            }

            EmdsLogger.initScenarioLoging(path);
        }
    }

}
