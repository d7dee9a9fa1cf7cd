// Stand-in for the outside alert framework: a variable reference made of a declaration and property values.
package soffico.alert.decl;

import java.util.Map;

import soffico.alert.server.decl.monitor.data.rules.VariablePropertyDef;

public class GeneralVariableReference implements VariableReference {

    private final VariableDecl declaration;
    private final Map<VariablePropertyDef, String> properties;

    public GeneralVariableReference(VariableDecl declaration, Map<VariablePropertyDef, String> properties) {
        this.declaration = declaration;
        this.properties = properties;
    }

    @Override
    public String getName() {
        return declaration.getName();
    }

    @Override
    public Map<VariablePropertyDef, String> getProperties() {
        return properties;
    }

    @Override
    public VariableDecl getVariableDeclaration() {
        return declaration;
    }

    @Override
    public String toString() {
        return getName() + properties;
    }
}
