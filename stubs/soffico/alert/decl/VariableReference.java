// Stand-in for the outside alert framework: a declared variable with values for some of its properties.
package soffico.alert.decl;

import java.util.Map;

import soffico.alert.server.decl.monitor.data.rules.VariablePropertyDef;

public interface VariableReference {

    String getName();

    Map<VariablePropertyDef, String> getProperties();

    VariableDecl getVariableDeclaration();
}
