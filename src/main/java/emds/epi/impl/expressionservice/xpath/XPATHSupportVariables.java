package emds.epi.impl.expressionservice.xpath;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.expression.ExpressionEvaluatorBase;
import emds.epi.decl.server.message.ContentRepresentation;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.adapter.database.ExtendedTypes;
import emds.epi.impl.adapter.database.StructuredNodeSet;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.landscapedirectory.globalvar.LookupVar;
import emds.epi.impl.util.ResourceHelper;
import emds.epi.impl.util.XMLHelper;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredNodeDom;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.type.BaseType;
import emds.util.type.Parameter;
import emds.util.type.SimpleTypes;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathVariableResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Expression evaluator for variables.
 * 
 * Evaluates the expression on a dummy node. The dummy node is not used, but a
 * reference to it is needed by the JAXP XPath implementation.
 * 
 * The context is obtained from the context object with context
 * {@value #CONTEXT_PROCESS_DATA}.
 */
public class XPATHSupportVariables extends ExpressionEvaluatorBase {
	/**
	 * Name of the key in the context, which holds the container with the
	 * variables (type {@link VariableContainer}).
	 */
	final static String CONTEXT_PROCESS_DATA = "_CONTEXT_XPATH_PROCESS_DATA_";
	
	/**
	 * The content is not closed here because the returned DOM elements are still in use. Closing
	 * is deferred until the runtime context closes its registered members.
	 */
	private static void autoReleaseContent(final ContentRepresentation c) {
		RuntimeContext ctx = RuntimeContext.obtainContext();
		ctx.registerMember(new TransactionAdapter() {
			@Override
			public void close() {
				ResourceHelper.close(c);
			}
		});
	}
	

	private static class DecoratedNodeIterator implements NodeIterator {
		int currentNode = 0;

		NodeList intNodeList;

		DecoratedNodeIterator(NodeList nodeList) {
			this.intNodeList = nodeList;
		}

		public boolean hasNext() throws Exception {
			return currentNode < intNodeList.getLength();
		}

		public StructuredNode next() throws Exception {
			// Every list entry must be an Element; other node types cause a ClassCastException.
			return new StructuredNodeDom(
					(Element) intNodeList.item(currentNode++));
		}

		public void close() {
			// Closing moves the index past the end, so hasNext reports false afterwards.
			currentNode = intNodeList.getLength();
		}
	}

	/**
	 * Wraps a NodeList to be a StructuredNodeSet
	 * 
	 */
	private static class DecoratedNodeSet implements StructuredNodeSet {
		NodeList intNodeList;

		DecoratedNodeSet(NodeList nodeList) {
			this.intNodeList = nodeList;
		}

		public NodeIterator getIterator() {
			return new DecoratedNodeIterator(intNodeList);
		}

		public int getLength() {
			return intNodeList.getLength();
		}

		public StructuredNode getNode(int i) {
			return new StructuredNodeDom((Element) intNodeList.item(i));
		}
	}

	private static class IteratedNodeList implements StructuredNodeSet {
		List<StructuredNode> internalList = new ArrayList<StructuredNode>();

		IteratedNodeList(NodeIterator iterator) throws Exception {
			while (iterator.hasNext()) {
				internalList.add(iterator.next());
			}
			iterator.close();
		}

		public int getLength() {
			return internalList.size();
		}

		public StructuredNode getNode(int index) {
			return internalList.get(index);
		}

		public NodeIterator getIterator() {
			final Iterator<StructuredNode> nodes = internalList.iterator();
			return new NodeIterator() {
				public boolean hasNext() {
					return nodes.hasNext();
				}

				public StructuredNode next() {
					return nodes.next();
				}

				public void close() {
				}
			};
		}
	}

	/**
	 * When a variable reference is used that directly refers to a message or
	 * xml child element which has a scalar value, perform a short cut
	 * evaluation. This means, there is no need to build a xpath expression,
	 * parse it and evaluate to allow the compiler to use an internal type.
	 * Instead a short cut is used in this case.
	 * 
	 */
	private class ShortCutEvaluation {
		String variable;

		String element;

		boolean isAttribute;

		boolean isSimpleValue = true;

		public ShortCutEvaluation(String variable, String element) {
			this.variable = variable;
			if (element != null) {
				// A leading "@" selects an attribute of the variable's element instead of a child
				// element.
				if (element.startsWith("@")) {
					isAttribute = true;
					this.element = element.substring(1);
				} else {
					isAttribute = false;
					this.element = element;
				}
			}
			// Node return types need the element itself rather than its text, so simple-value
			// conversion is switched off for them.
			if (XPATHSupportVariables.this.returntype == ExtendedTypes.NODE
					|| XPATHSupportVariables.this.returntype == ExtendedTypes.NODE_SET
					|| XPATHSupportVariables.this.returntype == ExtendedTypes.NODE_ITERATOR) {
				this.isSimpleValue = false;
			}
		}

		private Object castToType(Object data) {
			if (data == null) {
				return null;
			}
			if (XPATHSupportVariables.this.returntype == SimpleTypes.STRING) {
				return data.toString();
			}
			if (XPATHSupportVariables.this.returntype == SimpleTypes.BOOLEAN) {
				// Numbers map to true when their int value is non-zero, e.g. 2.5 gives true and
				// 0.4 gives false. Text is true only for "true", in any case.
				if (data instanceof Number) {
					return new Boolean(((Number) data).intValue() != 0);
				}
				return new Boolean(data.toString());
			}
			if (XPATHSupportVariables.this.returntype == SimpleTypes.DECIMAL) {
				if (data instanceof Number) {
					// The decimal type is produced as a Double here, e.g. "1.5" becomes 1.5.
					return new Double(((Number) data).doubleValue());
				}
				return toNumber(data.toString());
			}
			if (XPATHSupportVariables.this.returntype == SimpleTypes.INTEGER
					|| XPATHSupportVariables.this.returntype == SimpleTypes.INT) {
				if (data instanceof Number) {
					return new Integer(((Number) data).intValue());
				}
				// Text is read as a number, which nativeEvaluateExpression truncates, e.g. "1.5"
				// gives 1.
				return toNumber(data.toString());
			}
			return null;
		}

		/**
		 * Reads text as XPath's number() does: surrounding whitespace is ignored, and text that is
		 * no number, an empty one among them, gives NaN.
		 */
		private Double toNumber(String text) {
			try {
				return new Double(text.trim());
			} catch (NumberFormatException e) {
				return new Double(Double.NaN);
			}
		}

		public Object evaluate() throws Exception {
			// Get variables from container
			Element elemCurrent = null;
			Object value = getVariableContainer().getVariable(variable);

			// Is this a message ?
			if (value instanceof Message) {
				Message message = (Message) value;
				DOMRepresentation domRep = message
						.getContent(DOMRepresentation.class);
				autoReleaseContent(domRep);
				elemCurrent = domRep.getDocument().getDocumentElement();
			}

			// Is this a DOM element ?
			if (value instanceof Element) {
				elemCurrent = (Element) value;
			}

			//Is this a structured node ?
			if( value instanceof StructuredNodeDom) {
				elemCurrent =((StructuredNodeDom) value).getElement();
			}
			
			// Apply element selection
			if (elemCurrent != null && this.element != null && !this.isAttribute) {
				elemCurrent = XMLHelper.getFirstChildElement(elemCurrent,
						this.element);
			}

			// Return result, if any
			if (elemCurrent == null && !(value instanceof java.sql.ResultSet)) {
				if (this.element == null && this.isSimpleValue) {
					return castToType(value);
				}
				return null;
			}

			if (this.isSimpleValue) {
				if (value instanceof java.sql.ResultSet) {
					return castToType(((java.sql.ResultSet) value)
							.getObject(element));
				} else {
					if (this.isAttribute) {
						return castToType(elemCurrent.getAttribute(element));
					}
					return castToType(XMLHelper.getTextContent(elemCurrent));
				}
			} else {
				// Return the full DOM tree from element onwards
				if (XPATHSupportVariables.this.returntype == ExtendedTypes.NODE) {
					return elemCurrent;
				}

				// Return a list of DOM trees from element onwards
				if (XPATHSupportVariables.this.returntype == ExtendedTypes.NODE_SET
						|| XPATHSupportVariables.this.returntype == ExtendedTypes.NODE_ITERATOR) {
					final Element elementNode = elemCurrent;
					final String childElement = element;
					// The iterator starts at the selected element and walks the following siblings
					// with the same name. Without a child step, it yields only the selected
					// element.
					NodeIterator it = new NodeIterator() {
						Element currentElement = elementNode;

						public boolean hasNext() throws Exception {
							return currentElement != null;
						}

						public StructuredNode next() throws Exception {
							if (currentElement == null) {
								throw new NoSuchElementException(
										"no more children available");
							}
							Element element = currentElement;
							currentElement = childElement != null ? XMLHelper.getNextSiblingElement(
									currentElement, childElement) : null;
							return new StructuredNodeDom(element);
						}

						public void close() {
							currentElement = null;
						}
					};
					return it;
				}

			}
			return null;
		}
	}

	ShortCutEvaluation m_evaluateShortCut;

	/**
	 * Helper class used during scanning the xpath expression. Needed to check
	 * the variables.
	 */
	private class InternalXPathListener implements XPathListener {
		/**
		 * Internal collection of variables.
		 */
		private List<QName> usedVariables = new ArrayList<QName>();

		/**
		 * Dummy implementation
		 */
		public void foundFunctionCall(QName function, int argCount) {

		}

		/**
		 * Add variable to found list.
		 */
		public void foundVariableReference(QName name) {
			usedVariables.add(name);
		}

		/**
		 * @return the variables found so far.
		 */
		public List<QName> getVariables() {
			return usedVariables;
		}

	}

	protected XPATHSupportVariables(ScenarioElement ownerElement,
			List<Parameter> properties) {
		super(ownerElement, properties);
	}

	/**
	 * Helper to get an empty XML document to pass it to the evaluation.
	 */
	Document m_DummyDocument = XMLHelper.getDocumentBuilder().newDocument();

	/**
	 * The type what the XPath expression returns.
	 */
	protected QName xpathReturnType;

	/**
	 * The EPI return type definition.
	 */
	protected BaseType returntype;

	/**
	 * Default Resolver that resolves namespaces. Resolves prefixes against the
	 * given context.
	 */
	public class NamespaceResolverForMessages implements javax.xml.namespace.NamespaceContext {
		List<NamespaceDeclaration> namespaceContext;

		/**
		 * Constructor. Uses the expected context to resolve the prefixes. The
		 * given context must not be modified after this call.
		 * 
		 * @param n
		 *            the namespace context for an expression.
		 */
		public NamespaceResolverForMessages(List<NamespaceDeclaration> n) {
			namespaceContext = n;
		}

		/**
		 * Return the namespace URI corresponding to the given prefix.
		 * 
		 * @param prefix
		 *            prefix to look up
		 * @return namespace URI to which the prefix maps or an empty string.
		 */
		public String getNamespaceURI(String prefix) {
			if (prefix == null) {
				throw new IllegalArgumentException(
						"The prefix cannot be null.");
			} else if (prefix.equals(XMLConstants.DEFAULT_NS_PREFIX)) {
				return "";
			} else if (prefix.equals(XMLConstants.XML_NS_PREFIX)) {
				return XMLConstants.XML_NS_URI;
			} else if (prefix.equals(XMLConstants.XMLNS_ATTRIBUTE)) {
				return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
			}
			if (namespaceContext != null) {
				for (NamespaceDeclaration decl : namespaceContext) {
					// The first declaration with the prefix wins. An unknown prefix maps to the
					// empty string, meaning no namespace, instead of raising an error.
					if (decl.getPrefix().equals(prefix)) {
						return decl.getNamespaceURI();
					}
				}
			}
			return "";
		}

		/**
		 * Return the declared prefix for the given namespace
		 * 
		 * @param namespaceURI
		 *            the namespaceURI.
		 * @return the prefix or null if none is declared.
		 */
		public String getPrefix(String namespaceURI) {
			if (namespaceURI == null) {
				throw new IllegalArgumentException(LocalizedStringRepository
						.get("exception.the_namespace_uri_cannot_be_null."));
			} else if (namespaceURI
					.equals(XMLConstants.XML_NS_URI)) {
				return XMLConstants.XML_NS_PREFIX;
			} else if (namespaceURI
					.equals(XMLConstants.XMLNS_ATTRIBUTE_NS_URI)) {
				return XMLConstants.XMLNS_ATTRIBUTE;
			}
			if (namespaceContext != null) {
				for (NamespaceDeclaration decl : namespaceContext) {
					// When several prefixes are bound to the same URI, the first declaration in
					// the list wins.
					if (decl.getNamespaceURI().equals(namespaceURI)) {
						return decl.getPrefix();
					}
				}
			}
			return null;
		}

		/**
		 * Not supported.
		 */
		public Iterator<String> getPrefixes(String namespaceURI) {
			throw new UnsupportedOperationException(
					"getPrefixes ist not implemented by "
							+ getClass().getSimpleName());
		}

	}

	/**
	 * VariableResolver for lookup of variables. Global variables are taken
	 * from the namespace "urn:emds:globalvar", all others from the variable
	 * container.
	 */
	public class PropertiesFunctionResolver implements XPathVariableResolver {
		/**
		 * Resolve the variable.
		 *
		 * @param varName
		 *            the name of the variable to resolve
		 */
		public Object resolveVariable(QName varName) {
			String variableName = varName.getLocalPart();
			// Special handling for global variables
			if (varName.getNamespaceURI().equals("urn:emds:globalvar")) {
				try {
					return LookupVar.getValue(variableName,
							ownerElement.getProcessScenarioID());
				} catch (EpiBaseException e) {
					LogHelper.logError("Failed to lookup global variable "
							+ variableName, e);
					return null;
				}
			}

			// Get variables from container
			try {
				Object value = getVariableContainer().getVariable(variableName);

				// Is this a message ?
				if (value instanceof Message) {
					Message message = (Message) value;
					DOMRepresentation domRep = message
							.getContent(DOMRepresentation.class);
					autoReleaseContent(domRep);
					return domRep.getDocument().getDocumentElement();
				}
				//Is this a structured node ?
				if( value instanceof StructuredNodeDom) {
					return ((StructuredNodeDom) value).getElement();
				}

				return value;
			} catch (Exception e) {
				LogHelper.logError("Failed to resolve variable " + variableName,
						e);
				return null;
			}
		}
	}

	/**
	 * Check availability of the variable in the given context.
	 * 
	 * @param context
	 *            the context to use
	 * @param varName
	 *            the name of variable
	 * @throws TechnicalException
	 */
	private void checkVariableUse(NamespaceContext context, QName varName)
			throws TechnicalException {
		// Use all global variables without any name space
		// Use all global variables defined in the namespace
		// "urn:emds:globalvar" only

		String strNamespace = varName.getNamespaceURI();
		// Only unqualified names and the global variable namespace are accepted. Any other
		// namespace is rejected even if the local name is declared.
		if (strNamespace != null && strNamespace.length() > 0
				&& !strNamespace.equals("urn:emds:globalvar")) {
			throw new TechnicalException(LocalizedStringRepository.get(
					"exception.namespace_[{0}]_isn't_supported_for_variables",
					new Object[] { strNamespace }), false);
		}

		// check name of variable
		String strVariableName = (varName.getLocalPart());

		// Names must match a declared property exactly. This applies to global variables as well,
		// so they also need a matching property.
		for (Parameter p : properties) {
			if (p.getName().compareTo(strVariableName) == 0) {
				return;
			}
		}

		// variable not found
		throw new TechnicalException(
				LocalizedStringRepository.get(
						"exception.variable_{0}_is_not_availabe_it_this_context",
						new Object[] { strVariableName }), false);

	}

	/**
	 * Initialize this XPathEvaluator.
	 * 
	 * @param strExpression
	 * @param returntype
	 * @param namespaceContext
	 * @throws TechnicalException
	 */
	public void initExpression(String strExpression, BaseType returntype,
			List<NamespaceDeclaration> namespaceContext)
			throws TechnicalException {
		this.returntype = returntype;

		// Initialize return type of XPATH class
		if (returntype == SimpleTypes.STRING) {
			xpathReturnType = XPathConstants.STRING;
		} else if (returntype == SimpleTypes.DECIMAL
				|| returntype == SimpleTypes.INTEGER
				|| returntype == SimpleTypes.INT) {
			xpathReturnType = XPathConstants.NUMBER;
		} else if (returntype == SimpleTypes.BOOLEAN) {
			xpathReturnType = XPathConstants.BOOLEAN;
		} else if (returntype == ExtendedTypes.NODE_SET) {
			xpathReturnType = XPathConstants.NODESET;
		} else if (returntype == ExtendedTypes.NODE_ITERATOR) {
			// Iterators are compiled as NODESET. The conversion into an iterator happens after
			// evaluation.
			xpathReturnType = XPathConstants.NODESET;
		} else if (returntype == ExtendedTypes.NODE) {
			xpathReturnType = XPathConstants.NODE;
		} else {
			// Any other return type is rejected at initialisation rather than at evaluation.
			throw new TechnicalException(
					LocalizedStringRepository.get(
							"exception.returntype:_{0}_not_supported_in_xpath",
							new Object[] { returntype.toString() }), false);
		}

		InternalXPathListener listener = new InternalXPathListener();
		XPathParser parser = new XPathParser(listener);
		NamespaceContext context = new NamespaceResolverForMessages(
				namespaceContext);
		parser.ReInit(new StringReader(strExpression));
		try {
			// The expression is first scanned by the own parser only to collect variable
			// references. This lets every variable be checked against the declared properties
			// before anything is compiled.
			parser.start();
		} catch (Exception parseException) {
			throw new TechnicalException(
					parseException.getLocalizedMessage(), false);
		} catch (TokenMgrError parseError) {
			throw new TechnicalException(
					parseError.getLocalizedMessage(), false);
		}

		// Check all variables before compiling
		List<QName> foundVariables = listener.getVariables();
		// Runs before short-cut detection, so short-cut expressions are validated too. The first
		// undeclared variable aborts initialisation.
		for (QName var : foundVariables) {
			checkVariableUse(context, var);
		}

		String testExpr = strExpression.trim();
		// An expression made of only one variable and one child step is answered directly from the
		// variable. For example, "$order/id" gives variable "order" and element "id". matches
		// requires the whole trimmed text to fit.
		if (testExpr.matches("\\$\\w+/\\w+$")) {
			int indexOfSlash = testExpr.indexOf('/');
			m_evaluateShortCut = new ShortCutEvaluation(testExpr.substring(1,
					indexOfSlash), testExpr.substring(indexOfSlash + 1));
			return;
		}

		// A bare variable reference such as "$order" uses the variable itself, without element
		// selection.
		if (testExpr.matches("\\$\\w+$")) {
			m_evaluateShortCut = new ShortCutEvaluation(
					testExpr.substring(1), null);
			return;
		}

		// Create a new XPath expression factory object
		javax.xml.xpath.XPathFactory xpathFactory = javax.xml.xpath.XPathFactory
				.newInstance();

		// Create a new XPath object
		XPath xpath = xpathFactory.newXPath();

		// Setup the new XPath object sith the correct namespace context
		xpath.setNamespaceContext(context);

		// Add new resolver that resolves the properties
		xpath.setXPathVariableResolver(new PropertiesFunctionResolver());

		try {
			// Now create expression(s)
			for (int i = 0; i < 5; i++) {
				xpathExpressions.add(xpath.compile(strExpression));
			}
		} catch (XPathExpressionException e) {
			// The cause, when present, carries the underlying error message, so it is preferred.
			if (e.getCause() != null) {
				throw new TechnicalException(
						e.getCause().getLocalizedMessage(), false);
			} else {
				throw new TechnicalException(e.getLocalizedMessage(), false);
			}
		}

	}

	LinkedBlockingQueue<XPathExpression> xpathExpressions = new LinkedBlockingQueue<XPathExpression>();

	/**
	 * @return the container with the variables from the context
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	VariableContainer getVariableContainer() throws Exception {
		return RuntimeContext.obtainContext()
				.getContextObject(CONTEXT_PROCESS_DATA,
						VariableContainer.class);
	}

	/**
	 * Evaluate expression w/o variable checks for type.
	 */
	@SuppressWarnings("boxing")
	public Object nativeEvaluateExpression(VariableContainer container)
			throws Exception {
		try {
			// The variable resolver and the short cut both read the container back through
			// getVariableContainer. It must stay in the runtime context for the whole evaluation,
			// and the finally block removes it again.
			RuntimeContext.obtainContext().addContextObject(
					CONTEXT_PROCESS_DATA, container);

			Object result = null;
			if (m_evaluateShortCut != null) {
				result = m_evaluateShortCut.evaluate();
			} else {
				// Compiled JAXP expressions are not safe for concurrent use, so each evaluation
				// borrows one pooled copy. take blocks until another caller returns one, which
				// limits parallel evaluations to the pool size.
				XPathExpression xpathExpression = xpathExpressions.take();
				try {
					result = xpathExpression.evaluate(m_DummyDocument,
							xpathReturnType);
				} finally {
					// Returning the expression in finally keeps the pool full even when evaluation
					// throws. A lost copy would eventually leave callers blocked forever.
					xpathExpressions.put(xpathExpression);
				}

			}

			if (result == null) {
				return null;
			}

			// The result is truncated to a whole number, e.g. 3.9 becomes BigInteger 3.
			if (this.returntype == SimpleTypes.INTEGER) {
				// The short cut evaluation yields an Integer or, from text, a Double; XPath a Double
				result = java.math.BigInteger.valueOf(((Number) result)
						.longValue());
			}
			if (this.returntype == SimpleTypes.INT) {
				// INT results arrive here as Double from XPath number evaluation, or as Integer or,
				// from text, as Double from the short cut.
				result = new Integer(((Number) result).intValue());
			}
			if (this.returntype == ExtendedTypes.NODE_ITERATOR) {
				// The short cut already yields a NodeIterator, while compiled XPath yields a
				// NodeList, which gets wrapped.
				if (result instanceof NodeIterator) {
					return result;
				}
				if (result instanceof NodeList) {
					return new DecoratedNodeIterator((NodeList) result);
				}
			}
			if (this.returntype == ExtendedTypes.NODE_SET) {
				if (result instanceof NodeList) {
					return new DecoratedNodeSet((NodeList) result);
				}
				if (result instanceof NodeIterator) {
					return new IteratedNodeList((NodeIterator) result);
				}
			}

			if (this.returntype == ExtendedTypes.NODE) {
				// A selected node that is not an Element causes a ClassCastException here.
				return new StructuredNodeDom((Element) result);
			}
			return result;

		} finally {
			RuntimeContext.obtainContext().removeContextObject(
					CONTEXT_PROCESS_DATA);
		}
	}

}
