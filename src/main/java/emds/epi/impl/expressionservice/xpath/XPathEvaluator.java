package emds.epi.impl.expressionservice.xpath;

import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.expression.ExpressionEvaluatorBase;
import emds.epi.decl.server.expression.XPathExpressionEvaluator;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.adapter.database.ExtendedTypes;
import emds.epi.impl.adapter.database.StructuredNodeSet;
import emds.epi.impl.message.module.MessageSplitter;
import emds.epi.impl.processengine.xpath.JaxenHelper;
import emds.epi.impl.util.XMLHelper;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredNodeDom;
import emds.util.type.BaseType;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;
import emds.util.xpath.JaxenContext;
import emds.util.xpath.VarContext;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.jaxen.BaseXPath;
import org.jaxen.ContextSupport;
import org.jaxen.JaxenException;
import org.jaxen.dom.DocumentNavigator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class to evaluate XPath expressions over DOM Trees. The expressions are
 * compiled in initExpression().
 * 
 * 
 * The expressions are evaluated with Jaxen. Only properties are in the
 * variable context.
 * 
 * This class is only for evaluating XML trees, not for messages!
 * 
 * @see emds.epi.impl.message.module.MessageSplitter
 */
public class XPathEvaluator extends ExpressionEvaluatorBase implements XPathExpressionEvaluator {
	private final List<emds.epi.decl.modell.process.NamespaceDeclaration> namespaces;

	/**
	 * Text of the XPath expression.
	 */
	private String xpathText;

	/**
	 * The datatype of the expected result.
	 */
	private BaseType returntype;
	
	/**
	 * Element used as the evaluation context.
	 * The presence of an element node is needed for JAXEN, but not used.
	 */
	private final Element dummyElement;

	/**
	 * Pool of Jaxen expressions
	 */
	private LinkedBlockingQueue<ContextXPath> xpathExpressions = new LinkedBlockingQueue<ContextXPath>();

	/**
	 * A jaxen expression over DOM trees that is evaluated in the context given to it.
	 */
	private static class ContextXPath extends BaseXPath {
		private static final long serialVersionUID = 1L;

		private ContextSupport globalContext;

		ContextXPath(String expression) throws JaxenException {
			super(expression, DocumentNavigator.getInstance());
		}

		void setGlobalContext(ContextSupport context) {
			this.globalContext = context;
		}

		ContextSupport getGlobalContext() {
			return globalContext;
		}

		@Override
		protected ContextSupport getContextSupport() {
			return globalContext;
		}
	}

	/**
	 * Create a XPathEvaluator.
	 * 
	 * @param ownerElement
	 *            owner of the expression
	 * @param properties
	 *            liste of arguments
	 * @param namespaces
	 *            namespace declarations
	 */
	public XPathEvaluator(ScenarioElement ownerElement, List<Parameter> properties,
			List<NamespaceDeclaration> namespaces) {
		super(ownerElement, properties);
		this.namespaces = namespaces;
		Document dummyDocument = XMLHelper.getDocumentBuilder().newDocument();
		this.dummyElement = (Element) dummyDocument.appendChild(dummyDocument.createElement("dummy"));
	}

	/**
	 * Initialize the evaluation of an XPath expression.
	 * 
	 * @param returntype
	 *            return type to expect
	 * @param expression
	 *            XPath expression
	 * @throws JaxenException
	 */
	public void initExpression(BaseType returntype, String expression) throws JaxenException {
		this.returntype = returntype;
		// Each pooled expression gets its own variable context, because evaluate stores the
		// caller's variables in that context. Sharing one would mix the variables of concurrent
		// evaluations.
		for( int i = 0; i < 5; i++) {
			ContextXPath xPath = new ContextXPath(expression);
			xpathExpressions.add(xPath);
			VarContext variables = new VarContext(ownerElement);
			JaxenContext context = new JaxenContext(variables, DocumentNavigator.getInstance(), namespaces);
			xPath.setGlobalContext(context);
		}
		this.xpathText = expression;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(200);
		sb.append("XPathEvaluator: ");
		sb.append(this.xpathText == null ? "(empty)" : this.xpathText);
		sb.append(" -> ");
		sb.append(this.returntype);
		return sb.toString();
	}

	/**
	 * Evaluate the expression w/o formal parameter check.
	 */
	protected Object nativeEvaluateExpression(VariableContainer params) throws Exception {
		return this.evaluateOnNode(this.dummyElement, params);
	}

	/**
	 * Evaluate the xpath expression on given object.
	 * 
	 * @param node
	 *            node to use as context.
	 * @param data
	 *            Parameters for the xpath expression
	 * 
	 * @return
	 * @throws Exception
	 */
	public Object evaluateOnNode(Node node, VariableContainer data) throws Exception {
		// Blocks until one of the pooled expressions is free. It is put back in finally even when
		// evaluation throws.
		ContextXPath xpathExpression = this.xpathExpressions.take();
		try {
			return this.evaluate(xpathExpression, node, data);
		}
		finally {
			this.xpathExpressions.put(xpathExpression);
		}
	}


	/**
	 * Evaluate the expression on given object.
	 * 
	 * @param data
	 *            Parameters for the xpath expression
	 * 
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("boxing")
	private Object evaluate(ContextXPath xpathExpression, Node node, VariableContainer data) throws Exception {
		JaxenContext context = (JaxenContext) xpathExpression.getGlobalContext();
		VarContext vars = (VarContext) context.getVariableContext();
		// The variables are attached only for this call and cleared in the finally block, so the
		// pooled expression keeps no reference to the container.
		vars.setVariables(data);

		try {
			if (this.returntype == SimpleTypes.STRING) {
				return xpathExpression.stringValueOf(node);
			}

			if (this.returntype == SimpleTypes.BOOLEAN) {
				return xpathExpression.booleanValueOf(node);
			}

			// STRING and BOOLEAN are matched exactly first. Integral subtypes are then computed
			// from the selected nodes and cast to the concrete subtype.
			if (this.returntype.isSubtype(SimpleTypes.INTEGER)) {
				@SuppressWarnings("unchecked")
				List nodelist = xpathExpression.selectNodes(node);
				Long result = JaxenHelper.integralValueOf(nodelist, context.getNavigator());
				return ((SimpleType) this.returntype).cast(result);
			}

			if (this.returntype.isSubtype(SimpleTypes.DOUBLE)) {
				Number result = xpathExpression.numberValueOf(node);
				return ((SimpleType) this.returntype).cast(result);
			}
			if (this.returntype == SimpleTypes.DECIMAL) {
				@SuppressWarnings("unchecked")
				List nodelist = xpathExpression.selectNodes(node);
				return JaxenHelper.decimalValueOf(nodelist, context.getNavigator());
			}

			if (this.returntype == ExtendedTypes.NODE) {
				final Object nodeObj = xpathExpression.selectSingleNode(node);
				// The selected node must be an Element, or the cast throws.
				return new StructuredNodeDom((Element) nodeObj);
			}

			if (this.returntype == ExtendedTypes.NODE_SET) {
				@SuppressWarnings("unchecked")
				final List nodeList = xpathExpression.selectNodes(node);
				return new StructuredNodeSet() {

					public int getLength() {
						return nodeList.size();
					}

					public StructuredNode getNode(int i) {
						final Object nodeObj = nodeList.get(i);
						return new StructuredNodeDom((Element) nodeObj);
					}

					public NodeIterator getIterator() {
						return getNodeIterator(nodeList);
					}

				};
			}

			if (this.returntype == ExtendedTypes.NODE_ITERATOR) {
				@SuppressWarnings("unchecked")
				final List nodeList = xpathExpression.selectNodes(node);
				return getNodeIterator(nodeList);
			}

			if (this.returntype == PropertyTypes.MESSAGE) {
				return MessageSplitter.createMessageFromObject(xpathExpression.selectSingleNode(node));
			}

			if (this.returntype == PropertyTypes.MESSAGELIST) {
				return MessageSplitter.createMessageList(xpathExpression.selectNodes(node));
			}

			// Any other simple type is produced by casting the expression's string value.
			// Non-simple types yield null.
			if (!(this.returntype instanceof SimpleType)) {
				return null;
			}
			SimpleType simpleResultType = (SimpleType) this.returntype;
			String text = xpathExpression.stringValueOf(node);
			return simpleResultType.cast(text);
		}
		finally {
			vars.setVariables(null);
		}

	}

	/**
	 * Create a node iterator over a list of nodes selected by Jaxen.
	 * 
	 * @param list
	 *            List with just nodes
	 * @return iterator
	 */
	private static NodeIterator getNodeIterator(@SuppressWarnings("rawtypes") final List list) {
		return new NodeIterator() {
			@SuppressWarnings("hiding")
			private Iterator<?> it = list.iterator();

			@SuppressWarnings("synthetic-access")
			public void close() throws Exception {
				// After close, hasNext reports false.
				this.it = null;
			}

			@SuppressWarnings("synthetic-access")
			public boolean hasNext() throws Exception {
				return this.it != null && this.it.hasNext();
			}

			@SuppressWarnings("synthetic-access")
			public StructuredNode next() throws Exception {
				Object node = this.it.next();
				// Every selected node must be an Element; other node types cause a
				// ClassCastException.
				return new StructuredNodeDom((Element) node);
			}

		};
	}

}
