package emds.epi.decl.server.expression;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ScenarioElement;
import emds.util.type.Parameter;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Base of a compiled script: its parameters are public fields of the script class, filled from the
 * variables before the run and read back after it.
 */
public abstract class PropertyAccessor {

    protected ScenarioElement ownerElement;

    protected QName scriptIdentifier;

    protected List<Parameter> scriptParameters;

    /**
     * The script's settings beside its parameters.
     */
    protected Map<String, String> extConfiguration;

    protected boolean optimizeForMassData;

    /**
     * What the caller hands to the script beside the variables, null for nothing.
     */
    protected Object scriptContext;

    public void configure(ScenarioElement ownerElement, QName scriptIdentifier, List<Parameter> scriptParameters,
            Map<String, String> extConfiguration, boolean optimizeForMassData, Object scriptContext)
            throws EpiBaseException {
        this.ownerElement = ownerElement;
        this.scriptIdentifier = scriptIdentifier;
        this.scriptParameters = scriptParameters;
        this.extConfiguration = extConfiguration;
        this.optimizeForMassData = optimizeForMassData;
        this.scriptContext = scriptContext;
    }

    /**
     * Sets each parameter's field of the script class to its value in the properties.
     */
    public void onEnterScript(Class<?> scriptClass, Map<String, Object> properties) throws EpiBaseException {
        try {
            for (Parameter parameter : scriptParameters) {
                scriptClass.getField(parameter.getName()).set(this, properties.get(parameter.getName()));
            }
        } catch (Exception e) {
            throw new TechnicalException(e, false);
        }
    }

    /**
     * Puts each parameter's field into the properties and frees the fields.
     */
    public void onLeaveScript(Class<?> scriptClass, Map<String, Object> properties) throws EpiBaseException {
        try {
            for (Parameter parameter : scriptParameters) {
                properties.put(parameter.getName(), scriptClass.getField(parameter.getName()).get(this));
            }
        } catch (Exception e) {
            throw new TechnicalException(e, false);
        }
        freeInstanceVariables(scriptClass);
    }

    /**
     * Sets the parameters' fields to null.
     */
    public void freeInstanceVariables(Class<?> scriptClass) throws EpiBaseException {
        try {
            for (Parameter parameter : scriptParameters) {
                scriptClass.getField(parameter.getName()).set(this, null);
            }
        } catch (Exception e) {
            throw new TechnicalException(e, false);
        }
    }

    /**
     * Runs the script's statements.
     */
    public abstract void execute() throws EpiBaseException;
}
