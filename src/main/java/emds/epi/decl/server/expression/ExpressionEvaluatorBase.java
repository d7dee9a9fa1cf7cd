package emds.epi.decl.server.expression;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.util.type.Parameter;

import java.util.List;

/**
 * Base of the expression evaluators: the formal parameter check before the language's own
 * evaluation.
 */
public abstract class ExpressionEvaluatorBase implements ExpressionEvaluator {

    /**
     * The element owning the expression, null for none.
     */
    protected ScenarioElement ownerElement;

    /**
     * The parameters the expression may use.
     */
    protected List<Parameter> properties;

    protected ExpressionEvaluatorBase(ScenarioElement ownerElement, List<Parameter> properties) {
        this.ownerElement = ownerElement;
        this.properties = properties;
    }

    public Object evaluateExpression(VariableContainer data) throws EpiBaseException {
        for (Parameter parameter : properties) {
            Object value = data.getVariable(parameter.getName());
            if (value != null && !parameter.getType().getJavaClass2(true).isInstance(value)) {
                throw new TechnicalException("The variable " + parameter.getName() + " is no "
                        + parameter.getType().getTypename() + ": " + value.getClass().getName(), false);
            }
        }
        try {
            return nativeEvaluateExpression(data);
        } catch (EpiBaseException e) {
            throw e;
        } catch (Exception e) {
            throw new TechnicalException(e, false);
        }
    }

    /**
     * Evaluates the expression without the formal parameter check.
     */
    protected abstract Object nativeEvaluateExpression(VariableContainer data) throws Exception;
}
