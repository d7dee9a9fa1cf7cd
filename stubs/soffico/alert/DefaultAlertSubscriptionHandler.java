// Stand-in for the outside alert framework: keeps the subscriptions of one variable source and
// publishes a variable's value for a scenario element, with the properties the element's reference
// gives (scenario id and name, source id, name, type and channel type).
package soffico.alert;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ScenarioInfo;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.baseservice.BaseNodeData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import soffico.alert.decl.GeneralVariableReference;
import soffico.alert.decl.VariableReference;
import soffico.alert.server.decl.AlertSubscriber;
import soffico.alert.server.decl.monitor.data.rules.VariablePropertyDef;

public class DefaultAlertSubscriptionHandler {

    private final String variableSourceId;
    private final List<Object[]> subscriptions = new CopyOnWriteArrayList<Object[]>();

    public DefaultAlertSubscriptionHandler(String variableSourceId) {
        this.variableSourceId = variableSourceId;
    }

    public String getVariableSourceId() {
        return variableSourceId;
    }

    /**
     * Keeps the variables of this source.
     */
    public void subscribe(AlertSubscriber subscriber, Set<VariableReference> variables) {
        for (VariableReference variable : variables) {
            if (variableSourceId.equals(variable.getVariableDeclaration().getVariableSource())) {
                subscriptions.add(new Object[] { subscriber, variable });
            }
        }
    }

    public void unsubscribe(AlertSubscriber subscriber) {
        for (Object[] subscription : subscriptions) {
            if (subscription[0] == subscriber) {
                subscriptions.remove(subscription);
            }
        }
    }

    /**
     * Publishes the value to each subscription of the variable whose properties the element has.
     */
    public void onEventOccured(String variableName, Reference<?> reference, Object value) {
        Map<VariablePropertyDef, String> properties = propertiesOf(reference);
        for (Object[] subscription : subscriptions) {
            VariableReference variable = (VariableReference) subscription[1];
            if (variable.getName().equals(variableName)
                    && properties.entrySet().containsAll(variable.getProperties().entrySet())) {
                ((AlertSubscriber) subscription[0]).publish(
                        new GeneralVariableReference(variable.getVariableDeclaration(), properties), value);
            }
        }
    }

    public List<String> getAllowedValues(VariableReference variable, VariablePropertyDef property) throws EpiBaseException {
        Set<String> values = new LinkedHashSet<String>();
        for (Map<VariablePropertyDef, String> properties : getValues(variable, property)) {
            values.add(properties.get(property));
        }
        return new ArrayList<String>(values);
    }

    /**
     * @return the properties of this node's deployed scenarios that agree with the variable's
     *         properties and have a value for the queried one
     */
    public static List<Map<VariablePropertyDef, String>> getValues(VariableReference variable, VariablePropertyDef property)
            throws EpiBaseException {
        List<Map<VariablePropertyDef, String>> result = new ArrayList<Map<VariablePropertyDef, String>>();
        for (ScenarioInfo scenario : persistence().getScenarios()) {
            Map<VariablePropertyDef, String> properties = new HashMap<VariablePropertyDef, String>();
            properties.put(VariablePropertyDef.ORC_NODE, BaseNodeData.getNodeId());
            properties.put(VariablePropertyDef.SCENARIO_ID, scenario.getScenarioIdentifier());
            properties.put(VariablePropertyDef.SCENARIO_NAME, scenario.getName());
            if (properties.containsKey(property) && agree(properties, variable.getProperties())) {
                result.add(properties);
            }
        }
        return result;
    }

    private static boolean agree(Map<VariablePropertyDef, String> properties, Map<VariablePropertyDef, String> wanted) {
        for (Map.Entry<VariablePropertyDef, String> entry : wanted.entrySet()) {
            if (properties.containsKey(entry.getKey()) && !properties.get(entry.getKey()).equals(entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static PersistenceService persistence() {
        return ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
    }

    private static Map<VariablePropertyDef, String> propertiesOf(Reference<?> reference) {
        Map<VariablePropertyDef, String> properties = new HashMap<VariablePropertyDef, String>();
        properties.put(VariablePropertyDef.SCENARIO_ID, reference.getProcessScenarioID());
        properties.put(VariablePropertyDef.SOURCE_ID, reference.toString());
        ProcessScenarioReader scenario = persistence().getProcessScenarioReader(reference.getProcessScenarioID());
        if (scenario != null) {
            properties.put(VariablePropertyDef.SCENARIO_NAME, scenario.getName());
            ScenarioElement element = scenario.load(reference);
            if (element != null) {
                properties.put(VariablePropertyDef.SOURCE_NAME, element.getName());
                properties.put(VariablePropertyDef.SOURCE_TYPE, element.getType());
                if (element instanceof Channel) {
                    properties.put(VariablePropertyDef.SOURCE_SUBTYPE, ((Channel) element).getChannelTypeName());
                }
            }
        }
        return properties;
    }
}
