package emds.epi.decl.server.expression;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.processengine.VariableContainer;

/**
 * A compiled expression.
 */
public interface ExpressionEvaluator {

    /**
     * Checks the declared parameters' values in the container against their types and evaluates
     * the expression.
     *
     * @return the result, of the return type the expression was compiled for
     */
    Object evaluateExpression(VariableContainer data) throws EpiBaseException;
}
