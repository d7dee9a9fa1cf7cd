// Stand-in for the outside alert framework: a source that declares alert variables.
package soffico.alert.decl;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;

import soffico.alert.server.decl.monitor.data.rules.VariablePropertyDef;

public interface AlertVariableSource {

    String getVariableSourceId();

    List<VariableDecl> getVariablesDeclarations();

    /**
     * @return the values the property may take for the variable
     */
    List<String> getAllowedValues(VariableReference variable, VariablePropertyDef property) throws EpiBaseException;
}
