// Stand-in for the outside alert server, which evaluates alert rules on the variables that the
// server's services publish. This one only subscribes to the configured variables and logs each
// published value (logger soffico.alert):
//   <service name="AlertServer" class="soffico.alert.server.LoggingAlertServer">
//     <variable source="KpiService" name="TEST.KPI.KPI"><property name="ORC_NODE" value="NODEA"/></variable>
//   </service>
// source names the registered service that declares and publishes the variable.
package soffico.alert.server;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ManagedServiceBase;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.serverstate.DeploymentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import soffico.alert.decl.AlertVariableSource;
import soffico.alert.decl.GeneralVariableReference;
import soffico.alert.decl.VariableDecl;
import soffico.alert.decl.VariableReference;
import soffico.alert.server.decl.AlertPublisher;
import soffico.alert.server.decl.AlertSubscriber;
import soffico.alert.server.decl.monitor.data.rules.VariablePropertyDef;

public class LoggingAlertServer extends ManagedServiceBase implements AlertSubscriber {

    private static final Logger logger = Logger.getLogger("soffico.alert");

    private final List<ConfigurationElement> variables = new ArrayList<ConfigurationElement>();
    private final Set<AlertPublisher> publishers = new HashSet<AlertPublisher>();

    public void loadConfiguration(ConfigurationElement configuration) throws Exception {
        variables.addAll(configuration.getChildElements("variable"));
    }

    /**
     * Subscribes once every service has started.
     */
    @Override
    public void startupContainer(DeploymentManager deploymentManager) throws EpiBaseException {
        Map<AlertPublisher, Set<VariableReference>> subscriptions = new HashMap<AlertPublisher, Set<VariableReference>>();
        for (ConfigurationElement variable : variables) {
            String source = variable.getAttribute("source");
            String name = variable.getAttribute("name");
            Object service = ServiceRegistry.getServiceInstance(source, Object.class);
            if (!(service instanceof AlertVariableSource) || !(service instanceof AlertPublisher)) {
                throw new ConfigurationException("Service " + source + " publishes no alert variables");
            }
            VariableDecl declaration = null;
            for (VariableDecl candidate : ((AlertVariableSource) service).getVariablesDeclarations()) {
                if (candidate.getName().equals(name)) {
                    declaration = candidate;
                }
            }
            if (declaration == null) {
                throw new ConfigurationException("Service " + source + " declares no alert variable " + name);
            }
            Map<VariablePropertyDef, String> properties = new HashMap<VariablePropertyDef, String>();
            for (ConfigurationElement property : variable.getChildElements("property")) {
                properties.put(VariablePropertyDef.valueOf(property.getAttribute("name")), property.getAttribute("value"));
            }
            AlertPublisher publisher = (AlertPublisher) service;
            if (!subscriptions.containsKey(publisher)) {
                subscriptions.put(publisher, new HashSet<VariableReference>());
            }
            subscriptions.get(publisher).add(new GeneralVariableReference(declaration, properties));
        }
        for (Map.Entry<AlertPublisher, Set<VariableReference>> entry : subscriptions.entrySet()) {
            entry.getKey().subscribe(this, entry.getValue());
            publishers.add(entry.getKey());
        }
    }

    @Override
    public void shutdownContainer(DeploymentManager deploymentManager) throws EpiBaseException {
        for (AlertPublisher publisher : publishers) {
            publisher.unsubscribe(this);
        }
        publishers.clear();
    }

    public void publish(VariableReference variable, Object value) {
        logger.info("Alert variable " + variable.getName() + " " + variable.getProperties() + " = " + value);
    }

    public void releaseService() {
    }
}
