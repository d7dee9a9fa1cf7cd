// Stand-in for the outside alert framework: the properties an alert variable's value is qualified by.
package soffico.alert.server.decl.monitor.data.rules;

public enum VariablePropertyDef {
    SCENARIO_ID, SCENARIO_NAME, ORC_NODE, SOURCE_ID, SOURCE_NAME, SOURCE_TYPE, SOURCE_SUBTYPE, GROUP_NAME, QNAME
}
