package emds.epi.decl.server.expression;

import emds.epi.decl.server.processengine.VariableContainer;

import org.w3c.dom.Node;

/**
 * A compiled XPath expression, evaluated on a DOM node.
 */
public interface XPathExpressionEvaluator extends ExpressionEvaluator {

    Object evaluateOnNode(Node node, VariableContainer data) throws Exception;
}
