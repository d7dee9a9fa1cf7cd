package emds.epi.impl.expressionservice;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.Expression;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.expression.ExpressionEvaluator;
import emds.epi.decl.server.expression.ExpressionEvaluatorService;
import emds.epi.decl.server.expression.ExpressionFactory;
import emds.epi.impl.util.ClassLoaderHelper;
import emds.util.type.BaseType;
import emds.util.type.Parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the expression evaluator service declared by the
 * {@link ExpressionEvaluatorService}.
 */
public class ExpressionEvaluatorServiceImpl implements ExpressionEvaluatorService {
	/**
	 * Maps the language name to the factory class.
	 */
	private Map<String, ExpressionFactory> languageMap = new HashMap<String, ExpressionFactory>();

	/**
	 * Name of the element containing the configuration for a language support.
	 */
	static final String ELEMENT_LANGUAGE = "language";
	/**
	 * Name of the attribute declaring the language name.
	 */
	static final String ATTRIBUTE_NAME = "name";

	/**
	 * Loads the configuration of all supported languages from the configuration
	 * interface. Currently it is allowed to have multiple configuration for one
	 * language.
	 */
	public void loadConfiguration(ConfigurationElement element) throws Exception {
		// Both locals are reused on every pass; nothing carries over between languages because
		// each pass assigns both again.
		ExpressionFactory exprFactory = null;
		String name = null;

		for (ConfigurationElement language : element.getChildElements(ELEMENT_LANGUAGE)) {

			// A factory that fails to load aborts the whole call. Languages registered before it
			// stay in the map, since the map is never cleared.
			exprFactory = ClassLoaderHelper.loadTypedClassFromConfiguration(language,
					ExpressionFactory.class);
			name = language.getAttribute(ATTRIBUTE_NAME);
			// A later entry with the same name replaces the earlier one, so with several
			// configurations for one language the last one wins.
			languageMap.put(name, exprFactory);

		}
	}

	/**
	 * Retrieves the expression factory if known for the specified language or
	 * <code>null</code> otherwise.
	 * 
	 * @param language
	 *            language which support is requested
	 * @return the expression factory providing support for the requested language
	 *         or <code>null</code> if no support for this language is available
	 *         at all.
	 */
	public ExpressionFactory getExpressionFactory(String language) {
		if (languageMap.containsKey(language))
			return languageMap.get(language);
		else
			return null;
	}

	/**
	 * Compiles the expression provided in the process descriptor. The simple
	 * compilation of the provided string is done by a language factory which is
	 * looked up with
	 * {@link #compileExpression(ScenarioElement, String, String, List, BaseType, List)}
	 * .
	 */
	public ExpressionEvaluator compileExpression(ScenarioElement owner, Expression expression,
			List<Parameter> properties, BaseType returnType, List<NamespaceDeclaration> namespaceContext)
			throws EpiBaseException {

		return compileExpression(owner, expression.getLanguage(), expression.getExpression(), properties,
				returnType, namespaceContext);

	}

	/**
	 * The method compiles the <code>expression</code> taking the
	 * <code>properties</code> into account. The return value is the expression
	 * evaluator of this language or <code>null</code> if the language is not a
	 * supported one.
	 * 
	 * @see #compileExpression(ScenarioElement, Expression, List, BaseType, List)
	 */
	public ExpressionEvaluator compileExpression(ScenarioElement owner, String language, String expression,
			List<Parameter> properties, BaseType returnType, List<NamespaceDeclaration> namespaceContext)
			throws EpiBaseException {

		// An unknown language yields null rather than an exception, so callers must check the
		// result before evaluating.
		if (languageMap.containsKey(language))
			return getExpressionFactory(language).compileExpression(owner, expression,
					properties, returnType, namespaceContext);
		else
			return null;

	}

	/**
	 * Nothing is released; the registered factories stay in the map.
	 */
	public void releaseService() {
	}

}
