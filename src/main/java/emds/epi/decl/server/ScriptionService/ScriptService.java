package emds.epi.decl.server.ScriptionService;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.processengine.VariableContainer;

import javax.xml.namespace.QName;

/**
 * The script service ("ScriptService"): compiles Java scripts once and runs them on variables.
 */
public interface ScriptService extends Service {

    /**
     * Compiles the script and keeps it under the identifier, replacing the one kept before.
     *
     * @param defaultImports classes the script may name without an import
     */
    void registerScript(ScenarioElement ownerElement, QName scriptIdentifier, ScriptConfiguration script,
            Class<?>[] defaultImports) throws EpiBaseException;

    void removeScript(QName scriptIdentifier);

    /**
     * Runs the script with its parameters taken from the values.
     *
     * @return the parameters' values after the run
     */
    VariableContainer executeScript(QName scriptIdentifier, VariableContainer values) throws EpiBaseException;
}
