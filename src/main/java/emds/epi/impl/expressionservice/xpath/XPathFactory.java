/*
 * Builds an XPathEvaluator for one expression and result type, compiling the expression through
 * initExpression before returning it, so a syntax error surfaces here rather than at evaluation.
 */
package emds.epi.impl.expressionservice.xpath;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.expression.ExpressionFactory;
import emds.util.type.BaseType;
import emds.util.type.Parameter;

import java.util.List;

import org.jaxen.JaxenException;

/**
 * Factory for XPaths.
 * 
 */
public class XPathFactory implements ExpressionFactory {

	@Override
	public XPathEvaluator compileExpression(ScenarioElement ownerElement, String expression, List<Parameter> properties,
			BaseType returnType, List<NamespaceDeclaration> namespaces) throws EpiBaseException {
		XPathEvaluator result = new XPathEvaluator(ownerElement, properties, namespaces);
		try {
			// Compiles five pooled copies of the expression, each bound to the owner's variables
			// and the given namespaces; the evaluator cannot evaluate until this has run.
			result.initExpression(returnType, expression);
		}
		catch (JaxenException e) {
			// A Jaxen parse failure is rethrown as a TechnicalException, so callers only handle
			// the EpiBaseException family.
			throw new TechnicalException(e, false);
		}
		return result;
	}

}
