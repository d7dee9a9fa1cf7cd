/*
 * Compiles an XPath over process variables by creating an XPATHSupportVariables evaluator bound to
 * the owner element and the parameter list, then handing it the expression, return type and
 * namespace declarations.
 */
package emds.epi.impl.expressionservice.xpath;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.expression.ExpressionEvaluator;
import emds.epi.decl.server.expression.ExpressionFactory;
import emds.util.type.BaseType;
import emds.util.type.Parameter;

import java.util.List;

/**
 * Factory for XPaths over process variables, evaluated by JAXP ({@link XPATHSupportVariables}).
 */
public class XPathVariablesFactory implements ExpressionFactory {

	@Override
	public ExpressionEvaluator compileExpression(ScenarioElement ownerElement, String expression,
			List<Parameter> properties, BaseType returnType, List<NamespaceDeclaration> namespaces)
			throws EpiBaseException {
		XPATHSupportVariables result = new XPATHSupportVariables(ownerElement, properties);
		// Errors of initExpression propagate, so no evaluator is returned for a bad expression.
		result.initExpression(expression, returnType, namespaces);
		return result;
	}
}
