// Stand-in for the outside alert framework: the declaration of an alert variable by its source.
package soffico.alert.decl;

import emds.util.type.SimpleType;

import java.util.Set;

import soffico.alert.server.decl.monitor.data.rules.VariablePropertyDef;

public class VariableDecl {

    private final String name;
    private final String variableSource;
    private final Set<VariablePropertyDef> properties;
    private final SimpleType type;
    private String description;

    public VariableDecl(String name, String variableSource, Set<VariablePropertyDef> properties, SimpleType type) {
        this.name = name;
        this.variableSource = variableSource;
        this.properties = properties;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getVariableSource() {
        return variableSource;
    }

    public Set<VariablePropertyDef> getProperties() {
        return properties;
    }

    public SimpleType getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
