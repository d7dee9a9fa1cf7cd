package emds.epi.decl.server.expression;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.Expression;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.baseservices.Service;
import emds.util.type.BaseType;
import emds.util.type.Parameter;

import java.util.List;

/**
 * The expression service ("ExpressionEvaluatorService"): compiles expressions by the factory
 * configured for their language.
 */
public interface ExpressionEvaluatorService extends Service {

    /**
     * @return the factory of the language, null when none is configured
     */
    ExpressionFactory getExpressionFactory(String language);

    ExpressionEvaluator compileExpression(ScenarioElement owner, Expression expression, List<Parameter> properties,
            BaseType returnType, List<NamespaceDeclaration> namespaceContext) throws EpiBaseException;

    /**
     * @return the compiled expression, null when the language is not configured
     */
    ExpressionEvaluator compileExpression(ScenarioElement owner, String language, String expression,
            List<Parameter> properties, BaseType returnType, List<NamespaceDeclaration> namespaceContext)
            throws EpiBaseException;
}
