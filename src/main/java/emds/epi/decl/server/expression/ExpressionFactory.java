/*
 * Declares the one step a language supplies: compiling an expression's text into an evaluator,
 * given its owner element, the parameters it may read, its return type and namespace declarations.
 */
package emds.epi.decl.server.expression;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.util.type.BaseType;
import emds.util.type.Parameter;

import java.util.List;

/**
 * Compiles the expressions of one language.
 */
public interface ExpressionFactory {

    /**
     * A compile error can only surface as the checked EpiBaseException.
     */
    ExpressionEvaluator compileExpression(ScenarioElement ownerElement, String expression, List<Parameter> properties,
            BaseType returnType, List<NamespaceDeclaration> namespaces) throws EpiBaseException;
}
